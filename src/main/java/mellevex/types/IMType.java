package mellevex.types;

public class IMType {

    public static IMType getTypeFor(String name) {
        return new IMType();
    }

    public String display(String value) {
        return value;
    }
}
