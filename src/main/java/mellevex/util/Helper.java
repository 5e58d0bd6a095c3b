package mellevex.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

public class Helper {

    private static int counter = 0;

    /** Writes one line to standard error. */
    public static void DEBUG(String where, String message) {
        System.err.println("DEBUG " + where + ": " + message);
    }

    /** The stack trace of t as text. */
    public static String throwable2String(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    public static String URLEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Escapes s for use in HTML text and in double-quoted attribute values. */
    public static String htmlEncode(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * True when every character of s is one of chars; "a..b" in chars stands for the range a to b,
     * so "0..9." allows digits and dots.
     */
    public static boolean containsOnly(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean allowed = false;
            for (int j = 0; j < chars.length() && !allowed; j++) {
                if (chars.startsWith("..", j + 1) && j + 3 < chars.length()) {
                    allowed = c >= chars.charAt(j) && c <= chars.charAt(j + 3);
                    j += 3;
                } else {
                    allowed = c == chars.charAt(j);
                }
            }
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /** Inverse of encodeProcessable. */
    public static String decodeProcessable(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Makes s fit on one line: '%', CR and LF become %25, %0D and %0A. */
    public static String encodeProcessable(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' || c == '\r' || c == '\n') {
                out.append(c == '%' ? "%25" : c == '\r' ? "%0D" : "%0A");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** An increasing counter, unique within this process. */
    public static synchronized int getCounter() {
        return ++counter;
    }

    /** The current time as longToDateTimeSeparated gives it (sortable as text). */
    public static String getTimeDate() {
        return longToDateTimeSeparated(System.currentTimeMillis());
    }

    /** The header row of a framed box (a TABLE's first row) with the title. */
    public static String header3D(String title) {
        return "<TR><TD background=\"/cases/art/fieldblock.gif\" bgcolor=#cccccc nowrap height=18 valign=middle>"
                + " <FONT size=2 color=black> " + title + "</TD></TR>";
    }

    /** yyyyMMddHHmmss */
    public static String longToDateTime(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String longToDateTimeSeparated(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** One key=value line per property, sorted by key. */
    public static String props2String(Properties props) {
        StringBuilder out = new StringBuilder();
        for (Iterator it = new TreeSet(props.stringPropertyNames()).iterator(); it.hasNext();) {
            String key = (String) it.next();
            out.append(key).append('=').append(props.getProperty(key)).append('\n');
        }
        return out.toString();
    }

    /** The file's text, null when it cannot be read. */
    public static String readTextFile(String file) {
        try {
            return new String(readFile(file), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** The file's bytes. */
    public static byte[] readFile(String file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Writes the text into the file; a null text leaves the file empty. */
    public static void writeTextFile(String file, String text) {
        try {
            write(new File(file), text);
        } catch (IOException e) {
            DEBUG("Helper.writeTextFile", throwable2String(e));
        }
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (text != null) {
                out.write(text.getBytes("UTF-8"));
            }
        } finally {
            out.close();
        }
    }

    /** s with every occurrence of from replaced by to. */
    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }

    /** The request's parameters as name=value pairs joined by '&'. */
    public static String request2String2(HttpServletRequest request) {
        StringBuilder out = new StringBuilder();
        Enumeration names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String[] values = request.getParameterValues(name);
            for (int i = 0; i < values.length; i++) {
                if (out.length() > 0) {
                    out.append('&');
                }
                out.append(name).append('=').append(values[i]);
            }
        }
        return out.toString();
    }

    /** Runs the command, waits for it and returns its exit code (-1 when it cannot be started). */
    public static int runCommand(String[] cmd) {
        return runCommand(cmd, null);
    }

    /** As runCommand(cmd); envp, when not null, is the whole environment of the command. */
    public static int runCommand(String[] cmd, String[] envp) {
        return runCommandEx(cmd, envp).getExitCode();
    }

    /** Runs the command, waits for it and returns its exit code and output (stdout and stderr). */
    public static RunCommandResult runCommandEx(String[] cmd, String[] envp) {
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (envp != null) {
            Map env = builder.environment();
            env.clear();
            for (int i = 0; i < envp.length; i++) {
                int p = envp[i].indexOf('=');
                env.put(envp[i].substring(0, p), envp[i].substring(p + 1));
            }
        }
        try {
            Process process = builder.start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                output.write(buffer, 0, n);
            }
            return new RunCommandResult(process.waitFor(), output.toString("UTF-8"));
        } catch (IOException e) {
            return new RunCommandResult(-1, throwable2String(e));
        } catch (InterruptedException e) {
            return new RunCommandResult(-1, throwable2String(e));
        }
    }

    /** Escapes s for use inside a single-quoted SQL string literal. */
    public static String sqlEncode(String s) {
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    /** startTask with type "sh". */
    public static void startTask(String command, String prio, String queueDir) {
        startTask(command, prio, "sh", queueDir);
    }

    /**
     * Queues the command as a task file <prio>.<yyyyMMddHHmmssSSS>_0.<type> in queueDir. The file
     * is written under a temporary name and then renamed to a name not yet taken; a marker file
     * ".<name>" keeps other writers off that name meanwhile.
     */
    public static void startTask(String command, String prio, String type, String queueDir) {
        File temp = new File(queueDir, ".new." + getCounter() + "." + System.nanoTime());
        try {
            write(temp, command);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            for (long time = System.currentTimeMillis();; time++) {
                File task = new File(queueDir, prio + "." + format.format(new Date(time)) + "_0." + type);
                File marker = new File(queueDir, "." + task.getName());
                if (marker.createNewFile()) {
                    try {
                        if (!task.exists() && temp.renameTo(task)) {
                            break;
                        }
                    } finally {
                        marker.delete();
                    }
                }
            }
        } catch (IOException e) {
            DEBUG("Helper.startTask", throwable2String(e));
        } finally {
            temp.delete();
        }
    }
}
