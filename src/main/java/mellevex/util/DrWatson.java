package mellevex.util;

public class DrWatson {

    public DrWatson(String script, int taskCompletions, int rc, String message) {
    }
}
