/*
 * Checks CheckStudy.parseArguments: grouped flags, a value attached to its option, the stop at the
 * first word that is not an option, and failure on an unknown option or on a value option with no
 * value.
 */
package mellevex.checkintegrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

public class CheckStudyArgumentsTest {

    @Test
    public void groupedAndAttachedOptionsEndAtAnArgumentAndBadOnesFail() {
        Properties props = new Properties();
        // -rd sets recover and debug, -sS1 gives study S1, and "rest" ends the options, so "-l L"
        // is ignored and logfilename stays unset.
        assertTrue(new CheckStudy().parseArguments(new String[] {"-rd", "-sS1", "rest", "-l", "L"}, props));
        assertEquals("true", props.getProperty("recover"));
        assertEquals("true", props.getProperty("debug"));
        assertEquals("S1", props.getProperty("study"));
        assertNull(props.getProperty("logfilename"));
        // an unknown option, an option without its argument
        assertFalse(new CheckStudy().parseArguments(new String[] {"-s", "S1", "-x"}, new Properties()));
        assertFalse(new CheckStudy().parseArguments(new String[] {"-s", "S1", "-l"}, new Properties()));
    }
}
