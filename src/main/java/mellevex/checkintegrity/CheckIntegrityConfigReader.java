package mellevex.checkintegrity;

import mellevex.util.Configuration;

public class CheckIntegrityConfigReader {

    public CheckIntegrityConfigReader(String path) {
    }

    public void checkAndLoad() {
    }

    public Configuration getConfiguration() {
        return new CheckIntegrityConfiguration();
    }
}
