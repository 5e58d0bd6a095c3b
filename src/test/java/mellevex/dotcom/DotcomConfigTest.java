package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.StoreState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Device tree: TOP (DbOnly) over the clusters A and B; A has A1 (with A11) and A2. */
public class DotcomConfigTest {

    private static final String TREE = "Self=\"A\"\nDevices=\"TOP A A1 A11 A2 B\"\nTOP.DbOnly=\"yes\"\n"
            + "A.Parent=\"TOP\"\nA.ArchiveHost=\"127.0.2.9\"\nA1.Parent=\"A\"\nA11.Parent=\"A1\"\n"
            + "A2.Parent=\"A\"\nB.Parent=\"TOP\"\n";

    private Path rec = Paths.get(IMEnv.getEnv("CONF"), "dotcom.rec");
    private byte[] saved;

    @Before
    public void saveRec() throws Exception {
        saved = Files.readAllBytes(rec);
        Files.write(rec, TREE.getBytes("UTF-8"));
    }

    @After
    public void restoreRec() throws Exception {
        Files.write(rec, saved);
    }

    @Test
    public void routesTowardDevices() throws Exception {
        DotcomConfig config = IMEnv.getDotcomConfig();
        assertEquals("A", config.getServerNameTowards("A"));
        assertEquals("A1", config.getServerNameTowards("A11"));
        assertEquals("A2", config.getServerNameTowards("A2"));
        assertEquals("TOP", config.getServerNameTowards("TOP"));
        assertEquals("TOP", config.getServerNameTowards("B"));
        assertNull(config.getServerNameTowards("X"));
        DotcomDevice self = config.getSelfDevice();
        assertEquals(Arrays.asList("A1", "A2"), Arrays.asList(self.getChildren()));
        assertFalse(self.isChild("A11"));
        assertTrue(self.isParent("TOP"));
        assertNotNull(self.getArchiveSettings());
        assertNull(config.getDevice("B").getArchiveSettings());
    }

    @Test
    public void clustersAndDbOnlyParent() throws Exception {
        assertTrue(DotcomConfig.isParentDbOnly());
        assertTrue(DotcomConfig.hasMultipleClusters());
        Files.write(rec, TREE.replace("TOP.DbOnly=\"yes\"", "").getBytes("UTF-8"));
        assertFalse(DotcomConfig.isParentDbOnly());
        assertFalse(DotcomConfig.hasMultipleClusters());
        Files.write(rec, TREE.replace("Self=\"A\"", "Self=\"C\"").getBytes("UTF-8"));
        try {
            IMEnv.getDotcomConfig().getSelfDevice();
            fail("self is not in the tree");
        } catch (IMException expected) {
        }
        Files.delete(rec);
        assertNull(IMEnv.getDotcomConfig());
    }

    @Test
    public void storeStateRoutesTowardArchiveAndStudyTop() throws Exception {
        DotcomConfig config = IMEnv.getDotcomConfig();
        DotcomDevice self = config.getSelfDevice();
        StoreState state = new StoreState("state-route-" + System.nanoTime());
        assertNull(state.getNextToArchiveDevice(self));
        assertNull(state.getNextToStudyTop(self));
        String[][] cases = {
            {"@Archive-A11", "A11", "A11", "A1"},
            {"@Archive-ESTORE@B", "ESTORE@B", "B", "TOP"},
            {"@Archive-A", "A", "A", null},
            {"@TOP", "@TOP", "@TOP", null},
        };
        for (String[] c : cases) {
            state.modify(new Vector(Arrays.asList("--archive", c[0])));
            assertEquals(c[1], state.getArchiveDevice());
            assertEquals(c[2], state.getArchiveServer());
            assertEquals(c[3], state.getNextToArchiveDevice(self));
            assertEquals(c[3], state.getNextToStudyTop(self));
        }
        assertEquals("A", state.getNextToStudyTop(config.getDevice("A1")));
        state.modify(new Vector(Arrays.asList("--archive", "@Archive-X")));
        assertNull(state.getNextToStudyTop(self));
        try {
            state.getNextToArchiveDevice(self);
            fail("no route toward an unknown archive device");
        } catch (IMException expected) {
        }
    }
}
