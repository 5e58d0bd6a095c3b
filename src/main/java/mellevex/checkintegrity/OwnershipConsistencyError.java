/*
 * Reports that this device and another device disagree on their ownership status of a study, and
 * lets configuration decide whether some of these combinations are resolved. print and the
 * configuration keys render both statuses through StudyIntegrity.ownerStatus2String. recover
 * either ignores the error or, for one combination, registers the other device as staged in the
 * study's stored state.
 */
package mellevex.checkintegrity;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.util.StoreState;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public class OwnershipConsistencyError extends IntegrityError {
    String m_study;
    String m_device;
    /**
     * Ownership status reported for the other device, m_device; m_selfOwnerStatus holds the local
     * device's status.
     */
    int m_deviceOwnerStatus;
    int m_selfOwnerStatus;

    public String getStudy() {
        return m_study;
    }

    public String getDevice() {
        return m_device;
    }

    public int getDeviceOwnerStatus() {
        return m_deviceOwnerStatus;
    }

    public int getSelfOwnerStatus() {
        return m_selfOwnerStatus;
    }

    /**
     * Priority 200 sorts these after every constant up to STUDY_DIR_REFERENCE_EMPTY (180) and
     * before the 500-level folder errors.
     */
    public OwnershipConsistencyError(String study, String device, int deviceStatus, int selfStatus) {
        super(OWNERSHIP_CONSISTENCY_ERROR, RECOVER);
        m_study = study;
        m_device = device;
        m_deviceOwnerStatus = deviceStatus;
        m_selfOwnerStatus = selfStatus;
    }

    public void print(Writer w) throws IOException {
        w.write("Study ownership is inconsistent between current device ["+
                StudyIntegrity.ownerStatus2String(m_selfOwnerStatus) + "] and " +
                m_device + "[" + StudyIntegrity.ownerStatus2String(m_deviceOwnerStatus)+"]\n");
    }

    public boolean recover(ErrorList configErrors, int mode, Writer debugWriter) throws IOException, IMException {
        if (mode != RECOVER) {
            DEBUG(debugWriter, "not in recovery mode, returned false");
            return false;
        }

        // Keys take the form OwnershipInconsistency.<self status name>.<device status name>, with
        // .DbOnlyParent appended in the staged/owner case.
        String commonPart = "OwnershipInconsistency." + StudyIntegrity.ownerStatus2String(m_selfOwnerStatus) + "." + StudyIntegrity.ownerStatus2String(m_deviceOwnerStatus);

        // Only two combinations can recover: self NONE with device STAGED, and self STAGED with
        // device OWNER where the device is DbOnly. Every other combination reaches the final
        // return false.
        if (m_selfOwnerStatus == StudyIntegrity.OWNER_STATUS_NONE) {
            if (m_deviceOwnerStatus == StudyIntegrity.OWNER_STATUS_STAGED) {
                String configKey = commonPart;
                String action = configErrors.getSetting(configKey);
                DEBUG(debugWriter, "Config setting is: " + action);
                if ("addToStaged".equalsIgnoreCase(action)) {
                    // Loads the study's stored state, then asks it to add m_device as a staged
                    // device; a false result from modify makes recovery fail.
                    StoreState studyState = new StoreState(m_study);
                    studyState.load();
                    studyState.setMode(1);
                    Vector options = new Vector();
                    options.add("--setstaged");
                    options.add(m_device);
                    if (studyState.modify(options) == false) {
                        DEBUG(debugWriter, "ERROR: Adding " +
                              m_device +
                              " to the list of staged devices for study " +
                              m_study +
                              " FAILED");
                        return false;
                    } else {
                        DEBUG(debugWriter, "Adding " +
                              m_device +
                              " to the list of staged devices for study " +
                              m_study);

                    }
                } else if ("ignore".equalsIgnoreCase(action)) {
                    DEBUG(debugWriter, "Config setting is ignore, ignoring error");
                    return true;
                } else {
                    DEBUG(debugWriter, "No valid config setting found for " + configKey + ", valid settings are: 'addToStaged'/'ignore'");
                    return false;
                }

                // Reached only after a successful addToStaged update.
                return true;
            }
        } else if (m_selfOwnerStatus == StudyIntegrity.OWNER_STATUS_STAGED) {
            if (m_deviceOwnerStatus == StudyIntegrity.OWNER_STATUS_OWNER) {
                DotcomDevice ddev = IMEnv.getDotcomConfig().getDevice(m_device);
                // A device missing from the configuration, or one that is not DbOnly, skips this
                // branch and ends in the final false.
                if (ddev != null && ddev.isDbOnly()) {
                    String configKey = commonPart + ".DbOnlyParent";
                    String action = configErrors.getSetting(configKey);
                    DEBUG(debugWriter, "Config setting is: " + action);
                    // In the DbOnly case only 'ignore' resolves the error, and no stored state is
                    // changed.
                    if ("ignore".equalsIgnoreCase(action)) {
                        DEBUG(debugWriter, "Config setting is ignore, ignoring error");
                        return true;
                    } else {
                        DEBUG(debugWriter, "No valid config setting found for " + commonPart + ", valid settings are: 'addToStaged'/'ignore'");
                        return false;
                    }
                }
            }
        }

        DEBUG(debugWriter, "No recovery method implemented for this consistency error");
        return false;
    }

    /**
     * Ties on priority are broken by study, device, self status and then device status, so two
     * errors compare as zero only when all four fields match.
     */
    public int compareTo(Object other) throws ClassCastException {
        int ret = super.compareTo(other);
        if (ret != 0) return ret;
        OwnershipConsistencyError oce = (OwnershipConsistencyError) other;
        if (!m_study.equals(oce.m_study)) {
            return m_study.compareTo(oce.m_study);
        }
        if (!m_device.equals(oce.m_device)) {
            return m_device.compareTo(oce.m_device);
        }
        if (m_selfOwnerStatus != oce.m_selfOwnerStatus) {
            return m_selfOwnerStatus - oce.m_selfOwnerStatus;
        }
        return (m_deviceOwnerStatus == oce.m_deviceOwnerStatus) ? 0 : (m_deviceOwnerStatus - oce.m_deviceOwnerStatus);
    }
}
