package mellevex.tables;

/** A control in a table cell: for one row (its key value given) or, with null, for the ticked rows. */
public abstract class Action {

    protected abstract String html(String value);
}
