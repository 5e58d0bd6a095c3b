package mellevex.checkintegrity;

import mellevex.util.Configuration;

import java.io.File;

/**
 * Holds the configuration of the integrity check, read from one file.
 */
public class CheckIntegrityConfigReader {

    String m_path;
    Configuration m_configuration;

    public CheckIntegrityConfigReader(String path) {
        m_path = path;
    }

    /**
     * Loads the file on the first call; later calls keep the loaded copy.
     */
    public void checkAndLoad() {
        if (m_configuration == null) {
            m_configuration = new CheckIntegrityConfiguration();
            m_configuration.load(new File(m_path));
        }
    }

    public Configuration getConfiguration() {
        return m_configuration;
    }
}
