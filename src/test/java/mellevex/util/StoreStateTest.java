package mellevex.util;

import mellevex.exception.IMException;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

public class StoreStateTest {

    private static Vector flags(String... pairs) {
        return new Vector(Arrays.asList(pairs));
    }

    @Test
    public void modifyAppliesEachFlagAndSaves() throws Exception {
        String study = "state-flags-" + System.nanoTime();
        StoreState state = new StoreState(study);
        assertFalse(state.load());
        assertTrue(state.modify(flags("--setstaged", "C1", "--setstaged", "C2", "--setstaged", "C1",
                "--setowner", "C1", "--owner", "yes", "--processmode", "Process", "--stagestate", "Staged",
                "--retrieved", "yes", "--archive", "@Archive-A")));
        StoreState read = new StoreState(study);
        assertTrue(read.load());
        assertEquals("C1 C2", read.getAttribute("StagedDevices"));
        assertEquals("C1", read.getAttribute("OwnerDevice"));
        assertEquals("yes", read.getAttribute("StudyOwner"));
        assertEquals("Process", read.getAttribute("ProcessMode"));
        assertEquals("Staged", read.getAttribute("StageState"));
        assertEquals("yes", read.getAttribute("Retrieved"));
        assertEquals("A", read.getArchiveDevice());
        read.modify(flags("--removedevice", "C1"));
        assertEquals(new HashSet(Arrays.asList("C2")), read.getStagedDevices());
        assertNull(read.getAttribute("OwnerDevice"));
        assertEquals(Arrays.asList("C2"), Arrays.asList(read.getDotcomDevices()));
        try {
            read.modify(flags("--unknown", "x"));
            fail("unknown flag");
        } catch (IMException expected) {
        }
    }

    @Test
    public void lockedModifyRereadsAndBackupRestores() throws Exception {
        String study = "state-lock-" + System.nanoTime();
        StoreState first = new StoreState(study);
        first.load();
        first.backup();
        new StoreState(study).modify(flags("--setstaged", "X"));
        first.setMode(1);
        first.modify(flags("--setstaged", "Y"));
        StoreState other = new StoreState(study);
        assertTrue(other.lock());
        other.load();
        assertEquals("X Y", other.getAttribute("StagedDevices"));
        other.backup();
        other.modify(flags("--processmode", "Deleted"));
        other.restore();
        other.unlock();
        StoreState read = new StoreState(study);
        read.load();
        assertNull(read.getAttribute("ProcessMode"));
        assertEquals("X Y", read.getAttribute("StagedDevices"));
        first.restore();
        assertFalse(new StoreState(study).load());
        assertFalse(new File(System.getenv("DICOM_DATA") + "/" + study + "/.info/storestate.lock").exists());
    }
}
