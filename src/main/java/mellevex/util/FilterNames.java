package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

public class FilterNames implements FilenameFilter {

    public FilterNames(String pattern, int mode) {
    }

    public boolean accept(File dir, String name) {
        return true;
    }
}
