package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.junit.Test;

public class CheckStudyArgumentsTest {

    @Test
    public void groupedFlagsAndEndOfOptions() {
        Properties props = new Properties();
        assertTrue(new CheckStudy().parseArguments(new String[] {"-rd", "-sS1", "rest", "-l", "L"}, props));
        assertEquals("true", props.getProperty("recover"));
        assertEquals("true", props.getProperty("debug"));
        assertEquals("S1", props.getProperty("study"));
        assertNull(props.getProperty("logfilename"));
    }

    @Test
    public void taskBlockKeepsLineBreaksAndPercents() throws Exception {
        String command = "cases.ObjectForward -m \"a\nb\r\nc %0A 100%\"";
        Task task = new Task("/nowhere", "/other/7.2024%_0.sh\n", command, "B\r");
        StringWriter out = new StringWriter();
        task.print(out);
        assertEquals(7, out.toString().split("\n").length);
        Task read = Task.readNextTask(new BufferedReader(new StringReader(out.toString())));
        assertEquals(command, read.getCommand());
        assertEquals("/other/7.2024%_0.sh\n", read.getFileName());
        assertEquals("B\r", read.getDevice());
    }
}
