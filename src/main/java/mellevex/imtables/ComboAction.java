package mellevex.imtables;

import mellevex.tables.Action;
import mellevex.tables.TableDescriptor;

public class ComboAction extends Action {

    public ComboAction(TableDescriptor td, int n, String codes) {
    }
}
