package mellevex.tables;

public class BatchHeader {

    public BatchHeader(Action[] actions) {
    }
}
