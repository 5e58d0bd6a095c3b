package mellevex.util;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class ReferenceCounterTest {

    @Test
    public void countsReferrersAndDropsEmptyFile() throws Exception {
        String id = "state-ref-" + System.nanoTime() + "/obj.dcm";
        assertTrue(ReferenceCounter.createReference("OBJECTFILE", id, "autofwd"));
        assertFalse(ReferenceCounter.createReference("OBJECTFILE", id, "autofwd"));
        ReferenceCounter.addReference("OBJECTFILE", id, "autofwd");
        for (int i = 0; i < 3; i++) {
            ReferenceCounter.addReference("OBJECTFILE", id, "database");
        }
        ReferenceCounter counter = new ReferenceCounter("OBJECTFILE", id);
        counter.load();
        assertEquals(Integer.valueOf(2), counter.copyReferrers().get("autofwd"));
        assertEquals(Integer.valueOf(3), counter.copyReferrers().get("database"));
        assertTrue(ReferenceCounter.batch("OBJECTFILE", id, null, null, new Vector(Arrays.asList("database", "database")), 2));
        assertTrue(ReferenceCounter.removeReference("OBJECTFILE", id, "autofwd"));
        counter.load();
        assertTrue(counter.containsReferrer("autofwd"));
        assertEquals(Integer.valueOf(1), counter.copyReferrers().get("database"));
        ReferenceCounter.removeReference("OBJECTFILE", id, "autofwd");
        ReferenceCounter.removeReference("OBJECTFILE", id, "database");
        assertFalse(ReferenceCounter.removeReference("OBJECTFILE", id, "database"));
        assertFalse(new File(System.getenv("REFCOUNT_VAR") + "/OBJECTFILE/" + id).exists());
        try {
            counter.load();
            fail("load of a missing counter");
        } catch (IOException expected) {
        }
    }

    @Test
    public void concurrentAddsAllCount() throws Exception {
        final String id = "state-conc-" + System.nanoTime();
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread() {
                public void run() {
                    for (int i = 0; i < 25; i++) {
                        ReferenceCounter.addReference("STUDYDIR", id, "forward_B");
                    }
                }
            };
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        ReferenceCounter counter = new ReferenceCounter("STUDYDIR", id);
        counter.load();
        assertEquals(Integer.valueOf(100), counter.copyReferrers().get("forward_B"));
    }
}
