package mellevex.tables;

public class Action {
}
