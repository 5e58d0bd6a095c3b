package mellevex.util;

/** A logger of one program: each message is one line on standard error. */
public class Syslog {

    private String name;
    private String facility;

    public Syslog(String name, int option, String facility) {
        this.name = name;
        this.facility = facility;
    }

    /** Writes "name[facility.priority]: message"; priority as in syslog (3 error, 6 info, 7 debug). */
    public void syslog(int priority, String message) {
        System.err.println(name + "[" + facility + "." + priority + "]: " + message);
    }
}
