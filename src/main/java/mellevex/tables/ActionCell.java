package mellevex.tables;

public class ActionCell {

    public ActionCell(String name, Action[] actions) {
    }
}
