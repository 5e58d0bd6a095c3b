package mellevex.util;

public class GetOpt {

    public GetOpt(String[] argv, String options) {
    }

    public String getNextOption() {
        return null;
    }

    public String getArgument() {
        return null;
    }

    public int getError() {
        return 0;
    }
}
