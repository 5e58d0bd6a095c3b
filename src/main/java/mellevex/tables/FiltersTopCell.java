package mellevex.tables;

public class FiltersTopCell extends TopCell {

    public FiltersTopCell(TableDescriptor td, Object a, Object b) {
    }
}
