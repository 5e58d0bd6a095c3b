/*
 * Records a folder study table entry that has no STUDYDB reference for a study. In RECOVER mode it
 * either adds that reference through ReferenceCounter or ignores it, as chosen per folder in the
 * configuration. These errors sort by study, then by folder.
 */
package mellevex.checkintegrity;

import mellevex.util.ReferenceCounter;

import java.io.IOException;
import java.io.Writer;

/**
 * This error occurs when a folder study table entry has no STUDYDB reference
 */
public class FolderEntryWithoutReference extends IntegrityError
{
  String m_study;
  String m_folder;

  public FolderEntryWithoutReference(String study, String folder)
  {
    super(FOLDER_ENTRY_WITHOUT_REFERENCE_ERROR, RECOVER);
    m_study = study;
    m_folder = folder;
  }

  public void print(Writer out) throws IOException
  {
    out.write("Folder study table entry without STUDYDB reference: " + m_folder + "\n");
  }

  public boolean recover(ErrorList errors, int mode, Writer out) throws IOException
  { 
    if (mode != RECOVER)
    {
      DEBUG(out, "returned false");
      return false;
    }

    // Spaces in the folder name become dots, so folder 'My Folder' reads key
    // StudyDb.MissingFolderReference.My.Folder.
    String key = "StudyDb.MissingFolderReference." + m_folder.replace(' ', '.');

    String setting = errors.getSetting(key);

    if ("addReference".equalsIgnoreCase(setting))
    {
      DEBUG(out, "Add folder reference to STUDYDB");

      ReferenceCounter.addReference("STUDYDB", m_study , m_folder);
    } else if ("ignore".equalsIgnoreCase(setting))
      DEBUG(out, "Ignore missing folder reference");
    else
    {
      // Any other value, including one prefixed in check-only mode, leaves the error unrecovered.
      DEBUG(out, "no valid setting (" + setting + ") found for " + key + ". Valid values are: 'addReference'; 'ignore'");
      return false;
    }

    return true;
  }

    public int compareTo(Object ob) throws ClassCastException
    {
      int temp = super.compareTo(ob);

      if(temp!=0) return temp;

      FolderEntryWithoutReference fe = (FolderEntryWithoutReference)ob;

      if (!m_study.equals(fe.m_study))
        return m_study.compareTo(fe.m_study);
      
      return m_folder.compareTo(fe.m_folder);
    }
}
