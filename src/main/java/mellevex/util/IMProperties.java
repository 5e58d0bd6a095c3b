package mellevex.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/** Properties read from a .rec file: Key="Value" per line, '#' starts a comment. */
public class IMProperties extends Properties {

    /** Adds the settings of the file; a missing or unreadable file adds nothing. */
    public void recRead(String file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                recLoad(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
        }
    }

    /** As recRead(file): every mode reads the same .rec format. */
    public void recRead(String file, int mode) {
        recRead(file);
    }

    /** Adds the Key="Value" lines of the stream; the quotes are stripped, unquoted values kept. */
    public void recLoad(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line; (line = reader.readLine()) != null;) {
            line = line.trim();
            int p = line.indexOf('=');
            if (line.startsWith("#") || p < 1) {
                continue;
            }
            String value = line.substring(p + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            setProperty(line.substring(0, p).trim(), value);
        }
    }
}
