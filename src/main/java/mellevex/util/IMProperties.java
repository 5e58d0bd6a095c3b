package mellevex.util;

import java.io.InputStream;
import java.util.Properties;

/** Properties read from a .rec file: Key="Value" per line. */
public class IMProperties extends Properties {

    public void recRead(String file) {
    }

    public void recRead(String file, int mode) {
    }

    public void recLoad(InputStream in) {
    }
}
