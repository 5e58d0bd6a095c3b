package mellevex.tables;

/** The header of an extra column: actions on the ticked rows. */
public class BatchHeader {

    private final Action[] actions;

    public BatchHeader(Action[] actions) {
        this.actions = actions;
    }

    String html() {
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < actions.length; i++)
            html.append(actions[i].html(null));
        return html.toString();
    }
}
