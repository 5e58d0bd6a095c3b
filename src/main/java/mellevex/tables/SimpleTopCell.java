package mellevex.tables;

public class SimpleTopCell extends TopCell {

    public SimpleTopCell(TableProperties props, Object a, String text) {
    }
}
