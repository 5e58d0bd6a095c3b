/*
 * Retrieves a set of studies, each tagged with the device that holds it. Studies are grouped by
 * the neighbouring server through which their device is reached, and a StudyRetriever is prepared
 * for each one. Each group is then fetched from the local archive, or by asking the neighbour's
 * /archive/get.jsp over HTTP. getStudies runs retrieveStudies, turns an IMException into an error
 * string, and then calls logAndCleanup, which writes one operations syslog line per study and
 * cleans up each retriever. m_devStudies is the state shared by these steps: it is filled by the
 * first pass and read by the retrieval pass and by the cleanup.
 */
package mellevex.archive;

import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;
import mellevex.jsputil.PriorToolbox;
import mellevex.util.Helper;
import mellevex.util.Syslog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ArchiveRetrieve {
    /**
     * One logger shared by all instances, using the syslog facility named by the LOG_OPER_FACILITY
     * environment setting.
     */
    private static Syslog m_operLogger  = new Syslog("archive_get", 0, 
							IMEnv.getEnv("LOG_OPER_FACILITY"));
    
    IMSession m_is;
    String m_user;
    Properties m_peerPrp;
    /**
     * When set, staged archives are not skipped, the flag is passed to createOrUpdateStoreState,
     * and remote requests carry cForced=true.
     */
    boolean m_isForced;
    /**
     * Keys are neighbour device IDs, with this server's own ID used for local studies; values keep
     * retrievers in insertion order. logAndCleanup reads this table even when retrieval stopped
     * part way.
     */
    Hashtable m_devStudies;             // Vectors of StudyRetrievers
                                        // indexed by neighbour devIDs
    
    public ArchiveRetrieve(IMSession is, Properties peerPrp, boolean isForced) {
	m_is = is;
	// May be null; log then shows "system", and no cUser parameter is sent to the remote server.
	m_user = is.regID;
	m_peerPrp = peerPrp;
	m_devStudies = new Hashtable();
	m_isForced = isForced;
    }
    
    /**
     * Retrieves a list of studies.
     * @param studies: key=study instance UID, value=device from which to get the study
     * @return null if no error, otherwise the error message
     */
    public String getStudies(Properties studies) {
	String error = null;
	try {
	    retrieveStudies(studies);
	} catch(IMException ime) {
	    error = ime.getMessage();
	    // A null return means success, so an exception without a message still needs a non-null
	    // text.
	    if ((error == null) || "".equals(error)) {
		error = "An error occured while retriving studies from the archive";
	    }
	}
	// Runs after a normal return or an IMException; with a non-null error, retrievers not yet
	// completed are logged as failed and every retriever is cleaned up as failed.
	logAndCleanup(error);
	return error;
    }
    
    /**
     * This method is split in three parts:
     * .  Iterating  through the  studies, it  will group  retrievers in
     *    vectors on an archive-server  by archive-server basis. It will
     *    also prepare each retriever: update the storeState, reindex
     *    and forward the existing objects.
     * .  retrieve from the local archive.
     * .  retrieve  from the  remote  archives, the archive  will have  to
     *    ask remote servers to retrieve the requested studies using
     *    the get.jsp command.
     * @param studies key=study instance UID, value=device
     * @exception IMException is thrown if something goes wrong
     */
    void retrieveStudies(Properties studies) throws IMException {
	IMEnv.debugLog("retrieveStudies()");
	DotcomConfig dotcom = IMEnv.getDotcomConfig();
	if (dotcom == null) {
	    throw new IMException("Missing dotcom configuration file");
	}
	
	String myDevID = dotcom.getSelfId();
	if (myDevID == null) {
	    throw new IMException("Self server ID could not be determined");
	}

	IMEnv.debugLog("retrieveStudies:: Iterate through studies to be retrieved:");
	for (Enumeration keys = studies.propertyNames(); keys.hasMoreElements();) {
	    String study = (String) keys.nextElement();
	    // Skip staged archives unless the retrieve is forced
	    if (!m_isForced && PriorToolbox.isStagedArchive(study)) {
		continue;
	    }
	    String device = studies.getProperty(study);
	    IMEnv.debugLog("retrieveStudies:: Study: "+study+" Device: "+device);
	    // Only the part after the first "@" is the device ID: "AE@SRV2" routes to "SRV2", while a
	    // plain "SRV2" is used as is.
	    int pos = device.indexOf("@");
	    String devID = (pos == -1 ? device : device.substring(pos + 1));
	    boolean isLocal = myDevID.equals(devID);
	    // Remote devices are grouped by next hop, so several devices behind the same neighbour
	    // share a single request.
	    String neighbourDevID = (isLocal ? myDevID : dotcom.getServerNameTowards(devID));
	    if (neighbourDevID == null) {
		throw new IMException("Could not determine route toward "+device);
	    }
	    IMEnv.debugLog("retrieveStudies:: Neighbour Device: "+neighbourDevID);
	    Vector mydevstudies = (Vector) m_devStudies.get(neighbourDevID);
	    if (mydevstudies == null) {
		mydevstudies = new Vector();
		m_devStudies.put(neighbourDevID, mydevstudies);
	    }
	    StudyRetriever sr = new StudyRetriever(study, device, m_user);
	    // The retriever is stored before it is prepared, so if a preparation step throws,
	    // logAndCleanup still logs and cleans it up.
	    mydevstudies.add(sr);
	    sr.initRetrieve();
	    sr.peerDependentSettings(m_peerPrp);
	    // A null neighbour marks the store state as local.
	    sr.createOrUpdateStoreState((isLocal ? null : neighbourDevID), m_isForced);
	    sr.reindexAndForwardExistingObjects(m_peerPrp);
	    sr.checkGetFromOwnerDevice(m_is);
	}
	// Hashtable order is unspecified, so devices are processed in no set order; the first
	// exception aborts the devices not yet reached.
	for (Enumeration keys = m_devStudies.keys(); keys.hasMoreElements();) {
	    String devID = (String) keys.nextElement();
	    Vector studiesInDev = (Vector) m_devStudies.get(devID);
	    IMEnv.debugLog("retrieveStudies:: Start retrieving studies from "+devID);
	    if (myDevID.equals(devID)) {
		retrieveFromLocalArchive(studiesInDev);
	    } else {
		retrieveFromRemoteArchive(devID, studiesInDev);
	    }
	}
    }
    
    /**
     * Goes through the list of studies being retrieved from the local Archive.
     * Those not yet retrieved are fetched from the local archive.
     * 
     * @param studies a vector of the StudyRetrievers.
     * @exception IMException thrown if an error occurs
     */
    void retrieveFromLocalArchive(Vector studies) throws IMException {
	for (int i = 0; i < studies.size(); i++) {
	    StudyRetriever sr = (StudyRetriever) studies.elementAt(i);
	    // Retrievers already marked completed are not fetched again.
	    if (!sr.isCompleted()) {
		sr.getFromLocalArchive();
	    }
	}
    }
    
    /**
     * Connect to a remote server <devID> and issue a request to get, from
     * there, the given studies.
     * @param devID remote device ID
     * @param studies vector of study retrievers
     * @exception IMException in case something goes wrong
     */
    void retrieveFromRemoteArchive(String devID, Vector studies)
    throws IMException {
	IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive()");
	PreparedStatement ps = null;
	try {
	    // The table name comes from the TARGETTBL setting; the row gives the neighbour's host and
	    // protocol.
	    ps = IMEnv.getDB().prepareStatement("select HOST, PROTOCOL from "+
								  IMEnv.getEnv("TARGETTBL")+" where ID=?");
	    ps.setString(1, devID);
	    ResultSet rs = ps.executeQuery();
	    if (!rs.next()) {
		rs.close();
		throw new IMException("Archive device "+devID+" is not found in the devices table");
	    }
	    String host = rs.getString("HOST");
	    // A PROTOCOL of "S" selects https; any other value, including null, gives http.
	    boolean isHTTPS = "S".equals(rs.getString("PROTOCOL"));
	    rs.close();

	    StringBuffer devStudies = new StringBuffer();
	    for (int i = 0; i < studies.size(); i++) {
		StudyRetriever sr = (StudyRetriever) studies.elementAt(i);
		if (sr.isCompleted()) {
		    continue;
		}
		IMEnv.debugLog("retrieveFromRemoteArchive Study: "+sr.getStudy()+
			       " Device: "+sr.getDevice());
		// Each pending study adds one cDevStudy parameter whose value is "device study" before
		// encoding, e.g. "AE@SRV2 1.2.3".
		devStudies.append("&cDevStudy="+Helper.URLEncode(sr.getDevice()+" "+sr.getStudy()));
	    }
	    // With nothing pending no HTTP call is made, and the retrievers are not marked completed
	    // here.
	    if (devStudies.length() == 0) {
		return;
	    }
	    if (m_user != null) {
		devStudies.append("&cUser="+Helper.URLEncode(m_user));
	    }
	    if (m_isForced) {
		devStudies.append("&cForced=true");
	    }

	    String protocol = (isHTTPS ? "https" : "http");
	    String portProperty = (isHTTPS ? IMEnv.getEnv("HTTPS_PORT") : IMEnv.getEnv("HTTP_PORT"));
	    // Stays -1 if the port setting is missing or not numeric.
	    int port = -1;
	    try {
		port = Integer.parseInt(portProperty);
	    } catch (Throwable thr) {
	    }
	    Properties respHdrs = new Properties();
	    String imageServlet = "/archive/get.jsp"+
		((devStudies.length() == 0 ? "" : ("?"+devStudies.substring(1))));
	    IMRemoteHttpCommand rhc = new IMRemoteHttpCommand(protocol, host, port, 
							      imageServlet);
	    // 300000 ms is five minutes.
	    rhc.setTimeout(300000L);
	    rhc.call(null, null, respHdrs);
	    // Stays 0 if the response header is missing or not numeric, which is reported as a
	    // connection failure; any other code except 200 raises the server's message.
	    int responseCode = 0;
	    try {
		responseCode = Integer.parseInt(respHdrs.getProperty("HTTP_RESPONSE_CODE"));
	    } catch (Throwable thr) {
	    }
	    IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive() "+host+
			   "/archive/get.jsp returns "+responseCode);
	    if (responseCode == 0) {
		throw new IMException("Can't connect to archive server");
	    } else if (responseCode != 200) {
		throw new IMException(respHdrs.getProperty("HTTP_RESPONSE_MESSAGE", ""));
	    }

	    // After a 200 response every retriever in the group is marked completed, including those
	    // skipped above.
	    for (int i = 0; i < studies.size(); i++) {
		StudyRetriever sr = (StudyRetriever) studies.elementAt(i);
		sr.setCompleted(true);
	    }
	} catch (IMException ime) {
	    // Rethrown unchanged so the catch-all below does not wrap it a second time.
	    throw ime;
	} catch (SQLException ex) {
	    IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive() An SQL error occured while getting"+
			   " device information from devices table ("+ex.getMessage()+").");
	    throw new IMException("An SQL error occured while getting device information"+
				  " from devices table ("+ex.getMessage()+").");
	} catch (Throwable ex) {
	    IMEnv.debugLog("ArchiveRetrieve::retrieveFromRemoteArchive() An error occured while connecting to"+
			   " the archive server ("+ex.getMessage()+").");
	    throw new IMException("An error occured while connecting to"+
				  " the archive server ("+ex.getMessage()+").");
	} finally {
	    try {
		if (ps != null) ps.close();
	    } catch (SQLException ex) {
	    }
	}
    }

    void logAndCleanup(String error) {
	IMEnv.debugLog("ArchiveRetrieve::logAndCleanup("+error+")");
	for (Enumeration e = m_devStudies.keys(); e.hasMoreElements();) {
	    String dev = (String) e.nextElement();
	    Vector studies = (Vector) m_devStudies.get(dev);
	    IMEnv.debugLog("ArchiveRetrieve::logAndCleanup() device: "+dev);
	    if (studies == null) {
		continue;
	    }
	    // The value is the same for every device: it depends only on whether an error was passed
	    // in.
	    boolean commit = (error == null);

	    String peerName = (m_peerPrp == null ? null
			       : m_peerPrp.getProperty("ID"));
	    for (int i = 0; i < studies.size(); i++) {
		StudyRetriever sr = (StudyRetriever) studies.elementAt(i);
		String study = sr.getStudy();
		IMEnv.debugLog("ArchiveRetrieve::logAndCleanup() device: "+sr.getDevice()+
			       " study "+study);
		// On success every study is logged as done; on failure, completed studies are still logged
		// as done and only the rest carry the error.
		if (commit || sr.isCompleted()) {
		    log(m_user, study, peerName, null, sr.getDevice());
		} else {
		    log(m_user, study, peerName, error, sr.getDevice());
		}
		// After any failure even completed retrievers get cleanup(true).
		sr.cleanup(!commit);
	    }
	}
    }

    /**
     * The "-" placeholder keeps each space-separated log field present when a value is missing.
     */
    private static String logEncode(String s) {
	if ((s == null) || "".equals(s)) {
	    return "-";
	}
	return Helper.URLEncode(s);
    }
    
    private static void log(String user, String study, String peerName, 
			    String error, String device) {
	// For a device with "@", successes are not logged, and errors are tagged with the device, e.g.
	// "timeout" becomes "timeout[AE@SRV2]". The service name becomes qr_get.
	int at = device.indexOf("@");
	if (at != -1) {
	    if (error == null) {
		return;
	    }
	    error = error + "[" + device + "]";
	}
	// 6 and 3 are the standard syslog informational and error levels.
	int logpriority = (error == null ? 6 : 3);
	String logstatus = (error == null ? "INFO" : "ERROR");
	error = logEncode(error);
	String patientName = null;
	String patientID = null;
	String accNum = null;
	String styDate = null;
	String modality = null;
	String styDescr = null;
	String mainStation = null;
	
	String service = (at == -1 ? "archive_get" : "qr_get");
	PreparedStatement ps = null;
	try {
	    // If no row is found or SQL fails, the study fields stay null and are logged as "-".
	    ps = IMEnv.getDB()
		.prepareStatement("select PNAME, PID, ACCNO, THEDATE, THETIME, MODALITY, STYDESCR, MAINST from "+
				  IMEnv.getEnv("ARCHIVETBL")+" where STYIUID=?");
	    ps.setString(1, study);
	    ResultSet rs = ps.executeQuery();
	    if (rs.next()) {
		patientName = rs.getString("PNAME");
		patientID = rs.getString("PID");
		accNum = rs.getString("ACCNO");
		styDate = rs.getString("THEDATE");
		if ((styDate != null) && !"".equals(styDate)) {
		    // Date and time are joined only when a date exists: date D and time T give "D_T".
		    styDate += "_" + rs.getString("THETIME");
		}
		modality = rs.getString("MODALITY");
		styDescr = rs.getString("STYDESCR");
		mainStation = rs.getString("MAINST");
	    }
	    rs.close();
	} catch (SQLException ex) {
	    // log in any case, with unknown missing values
	} finally {
	    try {
		if (ps != null) ps.close();
	    } catch (SQLException ex) {
	    }
	}
	// User, peer and patient name get spaces replaced with underscores rather than URL encoding,
	// so each stays a single field; an empty user is logged as "system".
	user = (user == null) || "".equals(user) ? "system" : user.replace(' ', '_');
	peerName = (peerName == null) || "".equals(peerName) ? "-" : peerName.replace(' ', '_');
	patientName = (patientName == null) || "".equals(patientName) ? "-" : patientName.replace(' ', '_');
	modality = logEncode(modality);
	mainStation = logEncode(mainStation);
	patientID = logEncode(patientID);
	accNum = logEncode(accNum);
	styDate = logEncode(styDate);
	styDescr = logEncode(styDescr);
	// Field order is fixed; the literal "-" entries fill positions this class does not supply.
	m_operLogger.syslog(logpriority, logstatus+" STUDY "+service+" "+
			    user+" - "+study+" "+patientName+" "+modality+" "+
			    peerName+" - - - - - - "+
			    error+" "+
			    patientID+" "+accNum+" "+styDate+" - "+styDescr);
    }


}
