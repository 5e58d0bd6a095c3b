package mellevex.tables;

public class TopCell {
}
