/*
 * A top cell showing the given title in bold.
 */
package mellevex.tables;

public class TitleTopCell extends TopCell {

    private final String title;

    public TitleTopCell(TableProperties properties, Object unused, String title) {
        this.title = title;
    }

    String html(Table table) {
        // The title is inserted as given, so it may carry markup.
        return "<B>" + title + "</B>";
    }
}
