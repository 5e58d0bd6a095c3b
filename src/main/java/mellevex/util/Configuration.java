package mellevex.util;

import java.io.File;

/** A settings file: loaded once, then asked for a setting by its key. */
public interface Configuration {

    boolean load(File configFile);
}
