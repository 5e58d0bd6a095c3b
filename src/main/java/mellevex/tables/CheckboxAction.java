package mellevex.tables;

public class CheckboxAction extends Action {

    public CheckboxAction(TableProperties props, String name, String field, Object x) {
    }
}
