package mellevex.tables;

public class Column {

    public Column(BatchHeader header, ActionCell cell, String name) {
    }
}
