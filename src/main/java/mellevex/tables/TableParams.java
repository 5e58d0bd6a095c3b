package mellevex.tables;

import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;

import java.util.Properties;

/** The table's request parameters (filters, sort keys, page, rows a page) with their defaults. */
public class TableParams {

    private final IMRequest request;
    private final Properties defaults = new Properties();

    public TableParams(IMRequest request) {
        this.request = request;
    }

    /** The first page, 20 rows a page, no filter and no sort. */
    public void setDefaults(String page, IMSession session) {
        defaults.setProperty("cPage", "1");
        defaults.setProperty("cRows", "20");
    }

    String get(String name) {
        String value = request.getVal(name);
        return value == null || value.length() == 0 ? defaults.getProperty(name, "") : value;
    }
}
