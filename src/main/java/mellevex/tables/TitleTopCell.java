package mellevex.tables;

public class TitleTopCell extends TopCell {

    public TitleTopCell(TableProperties props, Object a, String text) {
    }
}
