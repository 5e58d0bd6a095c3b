package mellevex.tables;

public class PageTopCell extends TopCell {

    public PageTopCell(TableProperties props, Object a, TableParams params) {
    }
}
