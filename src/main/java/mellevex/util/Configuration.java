package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

/** A settings file: loaded once, then asked for a setting by its key. */
public interface Configuration {

    boolean load(File configFile);

    String getSetting(String key);

    void printSettings(Writer writer) throws IOException;
}
