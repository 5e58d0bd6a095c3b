package mellevex.util;

public class Syslog {

    public Syslog(String name, int option, String facility) {
    }

    public void syslog(int priority, String message) {
    }
}
