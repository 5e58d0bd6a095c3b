package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.util.StoreState;

public class PriorToolbox {

    /**
     * A study is a staged archive while its retrieve from the archive is under way: the
     * retrieve sets StageState "Staged" in its storestate.
     */
    public static boolean isStagedArchive(String study) throws IMException {
        StoreState storestate = new StoreState(study);
        storestate.load();
        return "Staged".equals(storestate.getAttribute("StageState"));
    }
}
