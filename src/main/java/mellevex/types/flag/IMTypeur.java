package mellevex.types.flag;

public class IMTypeur {

    /** The rights of a user who may do everything ('@', the system's right). */
    public static String fullRight() {
        return "@";
    }
}
