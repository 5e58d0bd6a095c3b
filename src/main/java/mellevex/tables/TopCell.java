package mellevex.tables;

/** A cell of the bar above the table. */
public abstract class TopCell {

    abstract String html(Table table);
}
