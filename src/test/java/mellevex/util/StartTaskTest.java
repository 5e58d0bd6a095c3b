package mellevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class StartTaskTest {

    @Test
    public void taskFilesAreNamedUniquelyInTheParsedForm() throws Exception {
        File queue = Files.createTempDirectory("queue").toFile();
        long before = System.currentTimeMillis() / 1000 * 1000;
        for (int i = 0; i < 3; i++) {
            Helper.startTask("cases.ObjectForward -s S" + i, "0197", "class", queue.getPath());
        }
        Helper.startTask("put.sh -s S", "0224", queue.getPath());
        String[] names = queue.list();
        Arrays.sort(names);
        assertEquals(4, names.length);
        // <prio>.<time>_<retry>.<ext>, time starting with yyyyMMddHHmmss
        Pattern form = Pattern.compile("(\\d+)\\.(\\d{14}\\d*)_0\\.(class|sh)");
        for (int i = 0; i < names.length; i++) {
            Matcher m = form.matcher(names[i]);
            assertTrue(names[i], m.matches());
            long time = new SimpleDateFormat("yyyyMMddHHmmss").parse(m.group(2).substring(0, 14)).getTime();
            assertTrue(time >= before && time <= System.currentTimeMillis());
        }
        assertTrue(names[3].startsWith("0224.") && names[3].endsWith(".sh"));
        assertEquals("put.sh -s S", Helper.readTextFile(new File(queue, names[3]).getPath()));
        // none overwritten: three different commands in three files
        Set<String> bodies = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            bodies.add(Helper.readTextFile(new File(queue, names[i]).getPath()));
        }
        assertEquals(3, bodies.size());
        for (int i = 0; i < names.length; i++) {
            new File(queue, names[i]).delete();
        }
        queue.delete();
    }
}
