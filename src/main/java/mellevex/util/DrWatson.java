package mellevex.util;

/** A Dr. Watson message: a script's report of a failed or repeatedly retried run. */
public class DrWatson {

    private String subject;
    private String message;

    /** Only the subject and the text are written; the scripts pass 1 and 0 for the two numbers. */
    public DrWatson(String subject, int kind, int level, String message) {
        this.subject = subject;
        this.message = message;
    }

    public String toString() {
        return "DrWatson " + subject + ": " + message;
    }
}
