package mellevex.imtables;

import mellevex.tables.Action;
import mellevex.tables.TableDescriptor;

/**
 * A select of task operations by their codes (R reschedule, S suspend, D delete, E edit): in a row it
 * works on the row's task, in the header on the ticked tasks; choosing one submits the table's form.
 */
public class ComboAction extends Action {

    private final String codes;

    public ComboAction(TableDescriptor descriptor, int unused, String codes) {
        this.codes = codes.toUpperCase();
    }

    protected String html(String task) {
        StringBuilder html = new StringBuilder("<SELECT onChange=\"tableOper(this, "
            + (task == null ? "null" : "'" + task + "'") + ")\"><OPTION VALUE=\"\">-");
        for (int i = 0; i < codes.length(); i++) {
            char code = codes.charAt(i);
            String oper = code == 'R' ? "Reschedule" : code == 'S' ? "Suspend" : code == 'D' ? "Delete" : "Edit";
            html.append("<OPTION VALUE=\"").append(oper).append("\">").append(oper);
        }
        return html.append("</SELECT>").toString();
    }
}
