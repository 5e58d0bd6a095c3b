package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;
import java.io.Writer;

/**
 * class to represent the errors which can occur during consistency checking
 *
 */
public abstract class IntegrityError implements Comparable {

    // Priorities of the errors, lower number means higher priority
    // First check referrers related errors
    protected static final int COMMIT_REFERENCE_ERROR = 0;
    protected static final int FWD_REFERENCE_ERROR = COMMIT_REFERENCE_ERROR + 1;
    protected static final int ARCHIVE_GET_REFERENCE_ERROR = FWD_REFERENCE_ERROR + 1;
    protected static final int QR_GET_REFERENCE_ERROR = ARCHIVE_GET_REFERENCE_ERROR + 1;
    protected static final int ARCHIVE_REFERENCE_ERROR = QR_GET_REFERENCE_ERROR + 1;
    protected static final int DEVICE_REFERENCE_ERROR = ARCHIVE_REFERENCE_ERROR + 1;
    protected static final int CHILD_REFERENCE_ERROR = DEVICE_REFERENCE_ERROR + 1;
    /**
     * CHILD_REFERENCE_ERROR is 6, so this is 10, leaving 7 to 9 unused; CHECK_IN_ARCHIVE below is
     * 11.
     */
    protected static final int FORWARD_REFERENCE_ERROR = CHILD_REFERENCE_ERROR + 4;
    protected static final int CHECK_IN_ARCHIVE = FORWARD_REFERENCE_ERROR + 1;
    // Task related errors
    protected static final int TASK_NOT_FOUND_FOR_REFERENCE_ERROR = CHECK_IN_ARCHIVE + 39;
    /**
     * TASK_NOT_FOUND_FOR_REFERENCE_ERROR is 11 + 39 = 50, so this is 51.
     */
    protected static final int TASK_FOUND_ERROR = TASK_NOT_FOUND_FOR_REFERENCE_ERROR + 1;

    // 100-level errors: no reference on object, but object entry in table (or missing references)
    protected static final int UNREGISTERED_OBJECT_ERROR = TASK_FOUND_ERROR + 49;
    /**
     * 51 + 49 = 100, which starts the 100-level group; the following constants run 101 to 106.
     */
    protected static final int DCREG_REFERENCE_ERROR = UNREGISTERED_OBJECT_ERROR + 1;
    protected static final int AUTOFWD_REFERENCE_ERROR = DCREG_REFERENCE_ERROR + 1;
    protected static final int OBJECT_TABLE_ENTRY_WITHOUT_DATABASE_REFERENCE_ERROR = AUTOFWD_REFERENCE_ERROR + 1;
    protected static final int STUDYDIR_EMPTY_ERROR = OBJECT_TABLE_ENTRY_WITHOUT_DATABASE_REFERENCE_ERROR + 1;
    protected static final int NO_STUDYDIR_REFCOUNT_ENTRY = STUDYDIR_EMPTY_ERROR + 1;
    protected static final int NO_REFCOUNT_FILE_ERROR = NO_STUDYDIR_REFCOUNT_ENTRY + 1;

    // 100-level errors FFIS
    protected static final int STORESCP_REG_REFERENCE_STUDYDIR = NO_REFCOUNT_FILE_ERROR + 15;
    /**
     * STORESCP_REG_REFERENCE_STUDYDIR is 106 + 15 = 121 and this one 122; the two constants after
     * it work out to 150 and 180, still under 200.
     */
    protected static final int STORESCP_REG_REFERENCE_OBJECTFILE = STORESCP_REG_REFERENCE_STUDYDIR + 1;

    // 100-level errors: multiple 'database' references
    protected static final int MULTIPLE_DATABASE_REFERENCES = STORESCP_REG_REFERENCE_OBJECTFILE + 28;

    // 100-level errors: empty study directory
    protected static final int STUDY_DIR_REFERENCE_EMPTY = MULTIPLE_DATABASE_REFERENCES + 30;

    // 200-level errors: Consistency checks between devices
    protected static final int OWNERSHIP_CONSISTENCY_ERROR = 200;

    // 500-level errors: Folder errors
    protected static final int FOLDER_ENTRY_WITHOUT_REFERENCE_ERROR = 500;

    // 500-level errors: consistency between studydb and study table references
    protected static final int DB_AND_STUDY_TABLE_REFERENCES_DIFF = 520;

    // 540-level errors: ProcessMode - StudyDB mismatch (ahead of unhandled integrity error)
    protected static final int PROCESSMODE_STUDYDB_MISMATCH = 540;

    // 900-level errors: unknown referrers
    protected static final int UNKNOWN_REFERENCE_ERROR = 900;

    // 1000-level errors: unhandled integrity errors
    protected static final int UNHANDLED_INTEGRITY_ERROR = 1000;

    /**
     * Handling modes passed to handle(). DEFAULT means use the mode of the first entry in the
     * configured error list.
     */
    public static final int DEFAULT = 0;
    public static final int IGNORE = 1;
    public static final int STOP = 2;
    public static final int RECOVER = 3;

    protected int m_defaultMode = RECOVER;
    protected int m_priority;


    public IntegrityError(int priority, int defaultMode) {
        m_priority = priority;
        m_defaultMode = defaultMode;
    }

    /**
     * Only IGNORE, STOP and RECOVER are stored; DEFAULT or any other value is silently dropped and
     * the old mode kept.
     */
    void setDefaultRecoveryMode(int mode) {
        if (mode != IGNORE &&
            mode != STOP &&
            mode != RECOVER) {
            return;
        }
        m_defaultMode = mode;
    }


    void DEBUG(Writer debugWriter, String str) throws IOException {
        if (debugWriter != null) {
            debugWriter.write(str);
            debugWriter.write("\n");
            debugWriter.flush();
        }
    }


    public int getMode() {
        return m_defaultMode;
    }

    public abstract void print(Writer w) throws IOException;

    /**
     * Returns true when the error counts as handled. STOP gives false and IGNORE gives true
     * without recovery; RECOVER and any unlisted value go to recover().
     */
    public final boolean handle(ErrorList configErrors, int mode, Writer debugWriter) throws IOException, IMException {
        // configErrors.first() is read here even when mode is not DEFAULT.
        DEBUG(debugWriter, "mode: " + mode + " defaultMode:" + configErrors.first().getMode());

        if (mode == DEFAULT) {
            mode = configErrors.first().getMode();
        }

        if (mode == STOP) {
            return false;
        }
        if (mode == IGNORE) {
            return true;
        }

        DEBUG(debugWriter, "Recover was called");
        return recover(configErrors, mode, debugWriter);


    }


    public abstract boolean recover(ErrorList configErrors, int mode, Writer debugWriter) throws IOException, IMException;

    /**
     * Sorts by ascending priority, so lower numbers come first; subclasses break ties on their own
     * fields.
     */
    public int compareTo(Object other) throws ClassCastException {
        IntegrityError ie = (IntegrityError) other;
        return m_priority - ie.m_priority;
    }
}
