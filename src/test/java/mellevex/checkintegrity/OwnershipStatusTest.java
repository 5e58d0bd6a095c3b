package mellevex.checkintegrity;

import mellevex.util.StoreState;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.*;

/** StudyIntegrity reads the owner attributes that StoreState.modify writes. */
public class OwnershipStatusTest {

    private static int statusAfter(StudyIntegrity si, String... flags) throws Exception {
        new StoreState(si.m_study).modify(new Vector(Arrays.asList(flags)));
        si.m_storestate.load();
        return si.calcOwnershipStatus();
    }

    @Test
    public void ownerFlagsGiveStatus() throws Exception {
        StudyIntegrity si = new StudyIntegrity("state-owner-" + System.nanoTime(), null, "CHILD");
        assertEquals(StudyIntegrity.OWNER_STATUS_STAGED, statusAfter(si, "--setowner", "CHILD"));
        assertEquals(StudyIntegrity.OWNER_STATUS_UNKNOWN, statusAfter(si, "--removedevice", "CHILD"));
        assertEquals(StudyIntegrity.OWNER_STATUS_OWNER, statusAfter(si, "--owner", "yes"));
    }
}
