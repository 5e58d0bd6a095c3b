package mellevex.tables;

import java.util.Hashtable;

/** The cell of an extra column in each row: its actions for the row's value of the field. */
public class ActionCell {

    private final String field;
    private final Action[] actions;

    public ActionCell(String field, Action[] actions) {
        this.field = field;
        this.actions = actions;
    }

    String html(Hashtable row) {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < actions.length; i++)
            html.append(actions[i].html((String) row.get(field)));
        return html.toString();
    }
}
