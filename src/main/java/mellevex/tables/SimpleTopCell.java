package mellevex.tables;

/** A top cell showing the given HTML. */
public class SimpleTopCell extends TopCell {

    private final String html;

    public SimpleTopCell(TableProperties properties, Object unused, String html) {
        this.html = html;
    }

    String html(Table table) {
        return html;
    }
}
