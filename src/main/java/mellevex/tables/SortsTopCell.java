package mellevex.tables;

public class SortsTopCell extends TopCell {

    public SortsTopCell(TableDescriptor td, Object a, Object b) {
    }
}
