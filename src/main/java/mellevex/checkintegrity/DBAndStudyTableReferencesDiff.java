/*
 * Reports that a study's 'database' reference count and its study table entries differ, or that a
 * single referrer of a given type should be dropped. recover takes one of three paths: a typed
 * referrer is removed at once; with database references it checks the study's ProcessMode and a
 * configuration setting before removing the database reference; without them it inspects the
 * study, object and report tables and may delete the study row. Each check that finds a reason not
 * to act adds an UnhandledIntegrityError to the handler and still returns true.
 */
package mellevex.checkintegrity;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class DBAndStudyTableReferencesDiff extends IntegrityError {
    String m_hostID;
    String m_studyUID;
    int m_numDBRefs;
    int m_numDBEntries;
    String m_type;
    String m_referrer;

    /**
     * Count form: host and both counts are set, type and referrer stay null.
     */
    public DBAndStudyTableReferencesDiff(String hostID, String studyUID, int numDBRefs, int numDBEntries) {
        super(DB_AND_STUDY_TABLE_REFERENCES_DIFF, RECOVER);
        m_hostID = hostID;
        m_studyUID = studyUID;
        m_numDBRefs = numDBRefs;
        m_numDBEntries = numDBEntries;
        m_type = null;
        m_referrer = null;
    }

    /**
     * Referrer form: no host and zero counts, so recover removes the referrer directly.
     */
    public DBAndStudyTableReferencesDiff(String studyUID, String type, String referrer) {
      super(DB_AND_STUDY_TABLE_REFERENCES_DIFF, RECOVER);
      m_hostID = null;
      m_studyUID = studyUID;
      m_numDBRefs = 0;
      m_numDBEntries = 0;
      m_type = type;
      m_referrer = referrer;
    }

    /**
     * Always prints the count form of the message, whichever constructor built the error.
     */
    public void print(Writer writer) throws IOException {
        writer.write (m_hostID +  ": Counts of 'database' references (" + m_numDBRefs +
                            ") and study table entries (" + m_numDBEntries +
                            ") are not the same for " + m_studyUID + "\n");
    }

    /**
     * @return true, if handleError was successful
     */
     public boolean recover(ErrorList handler, int mode,Writer writer)
             throws ClassCastException,IOException{
       if(mode != RECOVER){
            return false;
       }
       DEBUG(writer,"DBAndStudyTableReferencesDiff recover started");

       // Referrer form: removes that referrer from the counter of the given type and reports
       // success.
       if (m_type != null) {
          ReferenceCounter.removeReference(m_type,m_studyUID,m_referrer);
          return true;
       }

       // Database references exist: they are only removed for a study whose ProcessMode is
       // Deleted, compared ignoring case here.
       if(m_numDBRefs!=0){
          StoreState studyState = new StoreState(m_studyUID);
          try {
            studyState.load();
            String processMode = studyState.getAttribute("ProcessMode");
            if (!processMode.equalsIgnoreCase("Deleted")) {
              // Adds an UnhandledIntegrityError carrying the finding and still returns true.
              handler.add(new UnhandledIntegrityError("Counts of 'database' references (" +
                            m_numDBRefs +  ") and study table entries (" + m_numDBEntries +
                            ") are not the same for " + m_studyUID + ", AND ProcessMode != Deleted"));
              return true;
            }
          // removeReference drops the 'database' referrer from the STUDYDB counter, ignore does
          // nothing, and any other value leaves the error unrecovered.
          String configSetting = handler.getSetting("StudyDb.DatabaseReference.NoEntry.Deleted");
          DEBUG(writer,"Setting is: " + configSetting);

          if (configSetting.equalsIgnoreCase("removeReference")) {
            ReferenceCounter.removeReference("STUDYDB",m_studyUID,"database");
            return true;
          } else if (configSetting.equalsIgnoreCase("ignore")) {
            DEBUG(writer,"Configsetting is set to ignore. Doing nothing");
            return true;
          } else {
          DEBUG(writer,"No valid config setting found for 'StudyDb.DatabaseReference.NoEntry.Deleted'. Removing database reference cancelled.");
          return false;
          }
        } catch (Exception e) {
          // Any exception on this path is logged and leaves the error unrecovered.
          DEBUG(writer,Helper.throwable2String(e));
          return false;
        }
       } else {
       // No database references: the study row is checked step by step before it may be deleted;
       // unlike above, ProcessMode must equal Deleted exactly, case included.
       PreparedStatement stmt = null;
       try {
            StoreState studyState = new StoreState(m_studyUID);
            studyState.load();
            String processMode = studyState.getAttribute("ProcessMode");
            if (!processMode.equals("Deleted")) {
                handler.add(new UnhandledIntegrityError("Counts of 'database' references (" + m_numDBRefs +
                                          ") and study table entries (" + m_numDBEntries +
                                          ") are not the same for " + m_studyUID +" and ProcessMode is not Deleted"));
                return true;
            }
            // Rows are ordered by FOLDER, so rs.next() reads the first FOLDER value of the study
            // in that order; an empty one stops the recovery.
            String qstring = "select FOLDER from " + IMEnv.getEnv("STUDYTBL")
                             + " where STYIUID=? ORDER BY FOLDER";
            stmt = IMEnv.getDB().prepareStatement(qstring);
            stmt.setString(1, m_studyUID);
            ResultSet rs = stmt.executeQuery();
            if (rs.next() && rs.getString("FOLDER").equals("")) {
                handler.add(new UnhandledIntegrityError("Counts of 'database' references (" + m_numDBRefs  +
                                          ") and study table entries (" + m_numDBEntries +
                                          ") are not the same for " + m_studyUID +" and FOLDER field is empty in study table."));
                return true;
            }
            // The STUDYDB counter's REFERRER entry is compared with that FOLDER ignoring case; a
            // match stops the recovery.
            ReferenceCounter sdbCounter = new ReferenceCounter("STUDYDB", m_studyUID);
            sdbCounter.load();
            Hashtable studyDbReferenceHash = sdbCounter.copyReferrers();
            String referrerValue = (String) studyDbReferenceHash.get("REFERRER");
            if (rs.getString("FOLDER").equalsIgnoreCase(referrerValue)) {
              handler.add(new UnhandledIntegrityError("Counts of 'database' references (" + m_numDBRefs +
                                      ") and study table entries (" + m_numDBEntries +
                                      ") are not the same for " + m_studyUID +
                                      " and FOLDER field equals REFERRER."));
              return true;
            }
            // Each result set and statement is closed before the next query reuses stmt; the
            // finally block closes the last one.
            rs.close();
            stmt.close();
            String qstring2 = "select * from " + IMEnv.getEnv("OBJECTTBL")
                             + " where STYIUID=?";
            stmt = IMEnv.getDB().prepareStatement(qstring2);
            stmt.setString(1, m_studyUID);
            rs = stmt.executeQuery();
            // Any row for the study in the object table or, below, the report table stops the
            // recovery before the delete.
            if (rs.next()) {
                handler.add(new UnhandledIntegrityError("Counts of 'database' references (" + m_numDBRefs  +
                                          ") and study table entries (" + m_numDBEntries +
                                          ") are not the same for " + m_studyUID +" and there is an entry in object table"));
                return true;
            }
            rs.close();
            stmt.close();
            String qstring3 = "select * from " + IMEnv.getEnv("REPORTTBL")
                             + " where STYIUID=?";
            stmt = IMEnv.getDB().prepareStatement(qstring3);
            stmt.setString(1, m_studyUID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                handler.add(new UnhandledIntegrityError("Counts of 'database' references (" + m_numDBRefs +
                                          ") and study table entries (" + m_numDBEntries +
                                          ") are not the same for " + m_studyUID + " and there is an entry in report table"));
                return true;
            }
            rs.close();
            stmt.close();

            // The setting is read twice: delete removes the study's rows from the study table,
            // ignore does nothing, and anything else leaves the error unrecovered.
            if (handler.getSetting("DBAndStudyTableReferencesDiff").equalsIgnoreCase("delete")) {
            String qstring4 = "delete from " + IMEnv.getEnv("STUDYTBL") +
                            " where STYIUID=?";
              stmt = IMEnv.getDB().prepareStatement(qstring4);
              stmt.setString(1, m_studyUID);
              stmt.executeUpdate();
              DEBUG(writer,"Delete study from study table done");
              return true;
            } else if (handler.getSetting("DBAndStudyTableReferencesDiff").equalsIgnoreCase("ignore")) {
              DEBUG(writer,"Configsetting is set to ignore. Doing nothing");
              return true;
            } else {
              DEBUG(writer,"Delete study from study table cancelled, beacause there are no recovery settings");
              return false;
            }
          }catch(Throwable t){
            DEBUG(writer,"Could not handle an DBAndStudyTableReferencesDiff error");
            return false;
          } finally {
            try {
              if (stmt != null) stmt.close();
            } catch (SQLException e) {
            }
          }
        }
     }

    public int compareTo(Object o)
            throws ClassCastException
    {
        int result = super.compareTo(o);
        if(result != 0){
            return result;
        }
        DBAndStudyTableReferencesDiff other = (DBAndStudyTableReferencesDiff) o;
        // A null host sorts after any non-null host; two null hosts fall through to the study
        // comparison.
        if ((m_hostID == null) && (other.m_hostID!=null)) {
            return 1;
        }
        if ((m_hostID != null) && (other.m_hostID==null)) {
            return -1;
        }
        if (((m_hostID == null) && (other.m_hostID==null)) || (m_hostID.equals(other.m_hostID))) {
            // Then study, then database reference count, then entry count; type and referrer are
            // not compared, so two referrer-form errors for the same study compare equal.
            if(m_studyUID.equals(other.m_studyUID)){
                if(m_numDBRefs == other.m_numDBRefs){
                    if(m_numDBEntries == other.m_numDBEntries){
                        return 0;
                    }else{
                        // Counts are subtracted directly, e.g. entries 3 and 5 give -2.
                        return (m_numDBEntries - other.m_numDBEntries);
                    }
                }else{
                return (m_numDBRefs - other.m_numDBRefs);
                }
            }else{
                return (m_studyUID.compareTo(other.m_studyUID));
            }
        }else{
            return (m_hostID.compareTo(other.m_hostID));
        }

    }
}
