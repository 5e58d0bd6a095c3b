package mellevex.util;

/** A Dr. Watson message: a script's report of a failed or repeatedly retried run. */
public class DrWatson {

    private String script;
    private int taskCompletions;
    private int rc;
    private String message;

    public DrWatson(String script, int taskCompletions, int rc, String message) {
        this.script = script;
        this.taskCompletions = taskCompletions;
        this.rc = rc;
        this.message = message;
    }

    public String toString() {
        return "DrWatson " + script + " [completions " + taskCompletions + ", rc " + rc + "]: " + message;
    }
}
