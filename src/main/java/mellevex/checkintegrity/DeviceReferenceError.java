/*
 * Describes one bad owner or staged device reference on a study and, in RECOVER mode, resolves it
 * from the configuration read through ErrorList.getSetting. The setting key is built from the
 * device role and the error type. The value 'removeDevice' loads the study's StoreState and
 * applies a --removedevice modification, while 'ignore' only logs. compareTo extends the
 * superclass order, so the sorted ErrorList can tell these errors apart.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.util.StoreState;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

/**
 * Represents a wrong owner or staged device reference on a study: non dotcom
 * references, references toward non neighbor servers and references toward
 * database only servers
 */
public class DeviceReferenceError extends IntegrityError
{
	String m_study;
	int m_errorType;
	String m_device;
	boolean m_isOwnerDevice;

	/**
	 * Maps the code constants declared at the end of the class to report text; any other value,
	 * such as 2, gets the generic unhandled message.
	 */
	public static String errorCode2String(int code)
	{
		if (code == NON_DOTCOM)
			return "Reference to a non dotcom device";
		if (code == NON_NEIGHBOR)
			return "Reference to a device neither parent nor child";
		if (code == TO_DB_ONLY)
			return "Reference toward consolidation worklist (database only) server";

		return "Unhandled Owner/Staged reference error";
	}

	public DeviceReferenceError(String study, String device, int errorType, boolean isOwnerDevice)
	{
		super(DEVICE_REFERENCE_ERROR, RECOVER);
		m_study = study;
		m_errorType = errorType;
		m_device = device;
		m_isOwnerDevice = isOwnerDevice;
	}

	public void print(Writer out) throws IOException
	{
		out.write((m_isOwnerDevice ? "Owner" : "Staged") + " reference error to " + m_device + " (" + errorCode2String(m_errorType) + ")"
				+ " on " + m_study + "\n");
	}

	/**
	 * Checks Configs: StudyDir.[OS]*.NonDotcom StudyDir.[OS]*.NonNeighbor
	 */
	public boolean recover(ErrorList errors, int mode, Writer out) throws ClassCastException, IOException,
			IMException
	{
		// Only RECOVER mode performs recovery. Any other mode reports the error as not recovered.
		if (mode != RECOVER)
		{
			DEBUG(out, "not in recovery mode, returned false");
			return false;
		}

		DEBUG(out, "DeviceReferenceError recover started");
		String commandKey = "StudyDir.";

		commandKey += m_isOwnerDevice ? "OwnerDevice" : "StagedDevice";

		// Key example: a staged device with NON_NEIGHBOR gives StudyDir.StagedDevice.NonNeighbor.
		// TO_DB_ONLY has no key of its own, so it takes the unknown-type branch and stays
		// unrecovered.
		String errorAction;
		if (m_errorType == NON_DOTCOM)
			errorAction = commandKey + ".NonDotcom";
		else if (m_errorType == NON_NEIGHBOR)
			errorAction = commandKey + ".NonNeighbor";
		else
		{
			DEBUG(out, "Cannot recover this type of error, unknown error type");
			return false;
		}

		// In check-only mode ErrorList prefixes every value except 'ignore' with
		// Called_In_Checkonly_Mode_, so removeDevice no longer matches and the method returns
		// false without changing the study.
		String command = errors.getSetting(errorAction);

		DEBUG(out, "Configsetting is: " + command);

		if (command.equalsIgnoreCase("removeDevice"))
		{
			StoreState ss = new StoreState(m_study);
			// load runs before modify, so the removal is applied to the study's loaded state.
			ss.load();

			Vector parameters = new Vector();
			parameters.add("--removedevice");
			parameters.add(m_device);

			ss.modify(parameters);

			DEBUG(out, "Removing " + (m_isOwnerDevice ? "Owner" : "Staged") + " device " + m_device + " from study: " + m_study);

		} else if (!command.equalsIgnoreCase("ignore"))
		{
			DEBUG(out, "No valid configsetting found for " + errorAction + ", valid settings are: 'removeDevice'/'ignore'");
			return false;
		} else
			DEBUG(out, "Config setting is ignore, ignoring error");

		// Both the removal branch and the ignore branch report success to the caller.
		return true;
	}

	public int compareTo(Object ob) throws ClassCastException
	{
		int temp = super.compareTo(ob);

		if (temp != 0)
			return temp;

		DeviceReferenceError ref = (DeviceReferenceError) ob;

		if (!m_study.equals(ref.m_study))
			return m_study.compareTo(ref.m_study);

		if (!m_device.equals(ref.m_device))
			return m_device.compareTo(ref.m_device);

		// Last tie-breaker is the raw code difference: NON_DOTCOM (0) against TO_DB_ONLY (3) gives
		// -3.
		return m_errorType - ref.m_errorType;
	}

	public final static int NON_DOTCOM = 0;
	public final static int NON_NEIGHBOR = 1;
	public final static int TO_DB_ONLY = 3;
}
