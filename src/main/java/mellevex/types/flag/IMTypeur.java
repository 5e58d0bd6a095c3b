package mellevex.types.flag;

public class IMTypeur {

    public static String fullRight() {
        return "";
    }
}
