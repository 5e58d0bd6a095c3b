package mellevex.tables;

import java.util.Map;

/** The cell of an extra column in each row: its actions for the row's value of the field. */
public class ActionCell {

    private final String field;
    private final Action[] actions;

    public ActionCell(String field, Action[] actions) {
        this.field = field;
        this.actions = actions;
    }

    String html(Map<String, String> row) {
        StringBuilder html = new StringBuilder();
        for (Action action : actions)
            html.append(action.html(row.get(field)));
        return html.toString();
    }
}
