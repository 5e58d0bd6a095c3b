package mellevex.tables;

/** An extra column: its header and its cell in each row. */
public class Column {

    final BatchHeader header;
    final ActionCell cell;

    public Column(BatchHeader header, ActionCell cell, String name) {
        this.header = header;
        this.cell = cell;
    }
}
