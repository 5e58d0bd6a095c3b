/*
 * Collects everything a page prints into a StringWriter, so a test can read the output back as one
 * string. Each print and println overload turns its value into text with String.valueOf and passes
 * it to print(String), which writes straight to the StringWriter. println then adds a single "\n".
 */
package mellevex.jsputil;

import java.io.StringWriter;

import javax.servlet.jsp.JspWriter;

/** The page's writer, into a StringWriter. */
public class PageWriter extends JspWriter {
    private final StringWriter text;
    /**
     * The buffer size is 0 and auto-flush is off, so nothing is held back: each write reaches text
     * at once, which is why getRemaining reports 0.
     */
    public PageWriter(StringWriter text) { super(0, false); this.text = text; }
    public void write(char[] b, int off, int len) { text.write(b, off, len); }
    public void newLine() { text.write("\n"); }
    public void print(boolean b) { print(String.valueOf(b)); }
    public void print(char c) { print(String.valueOf(c)); }
    public void print(int i) { print(String.valueOf(i)); }
    public void print(long l) { print(String.valueOf(l)); }
    public void print(float f) { print(String.valueOf(f)); }
    public void print(double d) { print(String.valueOf(d)); }
    public void print(char[] s) { print(String.valueOf(s)); }
    /**
     * String.valueOf writes a null string as the four letters null instead of failing.
     */
    public void print(String s) { text.write(String.valueOf(s)); }
    public void print(Object o) { print(String.valueOf(o)); }
    public void println() { newLine(); }
    public void println(boolean x) { print(x); newLine(); }
    public void println(char x) { print(x); newLine(); }
    public void println(int x) { print(x); newLine(); }
    public void println(long x) { print(x); newLine(); }
    public void println(float x) { print(x); newLine(); }
    public void println(double x) { print(x); newLine(); }
    public void println(char[] x) { print(x); newLine(); }
    public void println(String x) { print(x); newLine(); }
    public void println(Object x) { print(x); newLine(); }
    /**
     * clear, clearBuffer, flush and close do nothing, so whatever has been written stays in the
     * StringWriter and can still be read after the page is done.
     */
    public void clear() { }
    public void clearBuffer() { }
    public void flush() { }
    public void close() { }
    public int getRemaining() { return 0; }
}
