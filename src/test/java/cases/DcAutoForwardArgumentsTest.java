package cases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class DcAutoForwardArgumentsTest {

    @Test
    public void missingFileGivesMinusThree() {
        assertEquals(-3, new DcAutoForward().run(new String[] {"-s", "X"}, 0));
    }

    @Test
    public void optionsWithArguments() {
        Properties props = new Properties();
        assertTrue(new DcAutoForward().parseArguments(new String[] {"-s", "S1", "-fF1", "-H", "B"}, props));
        assertEquals("S1", props.getProperty("study"));
        assertEquals("F1", props.getProperty("file"));
        assertEquals("B", props.getProperty("hostid"));
    }

    @Test
    public void unknownOptionOrMissingArgumentFails() {
        assertFalse(new DcAutoForward().parseArguments(new String[] {"-s", "S1", "-x"}, new Properties()));
        assertFalse(new DcAutoForward().parseArguments(new String[] {"-f", "F1", "-s"}, new Properties()));
        assertEquals(-3, new DcAutoForward().run(new String[] {"-f", "F1", "-q", "-s", "S1"}, 0));
    }
}
