package mellevex.util;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class Helper {

    public static void DEBUG(String where, String message) {
    }

    public static String throwable2String(Throwable t) {
        return String.valueOf(t);
    }

    public static String URLEncode(String s) {
        return s;
    }

    public static boolean containsOnly(String s, String chars) {
        return true;
    }

    public static String decodeProcessable(String s) {
        return s;
    }

    public static String encodeProcessable(String s) {
        return s;
    }

    public static int getCounter() {
        return 0;
    }

    public static String getTimeDate() {
        return "";
    }

    public static String header3D(String title) {
        return title;
    }

    public static String longToDateTime(long time) {
        return "";
    }

    public static String longToDateTimeSeparated(long time) {
        return "";
    }

    public static String props2String(Properties props) {
        return "";
    }

    public static String readTextFile(String file) {
        return "";
    }

    public static void writeTextFile(String file, String text) {
    }

    public static String replace(String s, String from, String to) {
        return s;
    }

    public static String request2String2(HttpServletRequest request) {
        return "";
    }

    public static int runCommand(String[] cmd) {
        return 0;
    }

    public static int runCommand(String[] cmd, String[] envp) {
        return 0;
    }

    public static RunCommandResult runCommandEx(String[] cmd, String[] envp) {
        return new RunCommandResult();
    }

    public static String sqlEncode(String s) {
        return s;
    }

    public static void startTask(String command, String prio, String queueDir) {
    }

    public static void startTask(String command, String prio, String type, String queueDir) {
    }
}
