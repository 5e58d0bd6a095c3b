package mellevex.types;

/** A value type by its name; DA_TM is a date and time yyyyMMdd_HHmmss. */
public class IMType {

    private final String name;

    private IMType(String name) {
        this.name = name;
    }

    public static IMType getTypeFor(String name) {
        return new IMType(name);
    }

    /** DA_TM as yyyy-MM-dd HH:mm:ss; other values as they are. */
    public String display(String value) {
        if (!"DA_TM".equals(name))
            return value;
        return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 8) + " "
               + value.substring(9, 11) + ":" + value.substring(11, 13) + ":" + value.substring(13, 15);
    }
}
