package mellevex.tables;

/** A check box per row, named as given, whose value is the row's key (the cell's field). */
public class CheckboxAction extends Action {

    private final String name;

    public CheckboxAction(TableProperties properties, String field, String name, Object unused) {
        this.name = name;
    }

    protected String html(String value) {
        return value == null ? "" : "<INPUT TYPE=checkbox NAME=\"" + name + "\" VALUE=\"" + value + "\">";
    }
}
