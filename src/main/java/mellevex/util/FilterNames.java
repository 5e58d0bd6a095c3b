package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts file names by a pattern: mode 1 takes names starting with it, other modes names holding it. */
public class FilterNames implements FilenameFilter {

    private String pattern;
    private int mode;

    public FilterNames(String pattern, int mode) {
        this.pattern = pattern;
        this.mode = mode;
    }

    public boolean accept(File dir, String name) {
        return mode == 1 ? name.startsWith(pattern) : name.indexOf(pattern) != -1;
    }
}
