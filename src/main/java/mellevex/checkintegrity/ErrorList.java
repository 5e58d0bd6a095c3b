package mellevex.checkintegrity;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class holds and handles the list of integrity errors
 */
public class ErrorList
{
  /**
   * This is the configuration for this instance of checkintegrity
   */
  CheckIntegrityConfigReader m_config;

  /**
   * This boolean controls the default settings returned by getSetting
   */
  boolean m_checkOnly = false;

  /**
   * Constructs a new ErrorList
   */
  public ErrorList()
    {
      /* Load the configuration file */

      m_config = new CheckIntegrityConfigReader(IMEnv.getEnv("CHECKINTEGRITY_VAR") + "/integrity.conf");
      // The configuration is loaded once, here. Every later getSetting reads this loaded copy.
      m_config.checkAndLoad();
    }


  /**
   * The errors are sorted using java.util.TreeSet
   */
  TreeSet m_errors = new TreeSet();

  public boolean add(IntegrityError err)
    {
      // The TreeSet decides duplicates by compareTo. An error equal to one already present is
      // dropped and add returns false.
      return m_errors.add(err);
    }

  public IntegrityError first()
    {
      // TreeSet.first throws NoSuchElementException when the list is empty.
      return (IntegrityError) m_errors.first();
    }

  public boolean remove(IntegrityError error)
    {
      return m_errors.remove(error);
    }

  public Iterator iterator()
    {
      return m_errors.iterator();
    }

  public int size()
    {
      return m_errors.size();
    }

  /**
   * Prints list of errors to stream <b>out </b>
   * 
   * @throws IOException
   */
  public void print(Writer out) throws IOException
    {
      IntegrityError error;

      Iterator iterator = m_errors.iterator();

      while (iterator.hasNext())
      {
        error = (IntegrityError) iterator.next();

        error.print(out);
      }
    }

  public void write(Writer out) throws IOException
    {

    }

  /**
   * @param text
   *          This string contains the disk studyIntegrity result file
   * @throws IOException
   */
  public void read(String text) throws IOException
    {
      read(new StringReader(text));
    }






  /**
   * Parses an integrity check result and adds the errors found to this list
   * 
   * @param in
   * @throws IOException
   */
  public void read(Reader in) throws IOException
    {
      String line = "";
      boolean ownershipFound = false;

      BufferedReader reader = new BufferedReader(in);

      while (null != (line = reader.readLine()))
      {
        // Any line containing "Ownership" counts as the ownership result. Only such lines that
        // also contain "FAILED" add an error.
        if (line.indexOf("Ownership") != -1)
        {
          if (line.indexOf("FAILED") != -1)
          {
            m_errors.add(new UnhandledIntegrityError("Ownership: FAILED"));

            ownershipFound = true;
          } else
            ownershipFound = true;
        }
      }

      // Input with no ownership line, including empty input, still yields exactly one error.
      if (!ownershipFound)
        m_errors.add(new UnhandledIntegrityError("Missing ownership checking result"));
    }

  /**
   * Handles the errors of this list
   * 
   * @return false if some or all errors could not be handled
   */
  public boolean handleErrors(Writer out) throws IOException, IMException
  {
    IntegrityError err;
    TreeSet nonHandledErrors = new TreeSet();
    
    boolean allHandled = true; // status variable

    out.write("Count of errors: " + m_errors.size() + "\n");


    // Each pass takes the smallest remaining error. A handler may add follow-up errors, for
    // example TaskFoundError. These are sorted in and handled in this same loop.
    while (!m_errors.isEmpty())
    {
      err = (IntegrityError) m_errors.first();
      
      if (err instanceof UnhandledIntegrityError)
      {
        // Errors of this kind are set aside without calling handle and do not clear allHandled.
        nonHandledErrors.add(err);
        m_errors.remove(err);
        out.write("remove an unhandled error " + "\n");
      }
      else
      {
        if (!err.handle(this, IntegrityError.DEFAULT, out))
        {
          out.write("Could'nt handle an error " + "\n");

          nonHandledErrors.add(err);
          // The failed error is still removed so the loop can advance. It is put back into the
          // list after the loop.
          m_errors.remove(err);
          allHandled = false;
          continue;
        } 
        else
        {
          m_errors.remove(err);

          out.write("handled an error [" + m_errors.size() +"]" + "\n");
          out.flush();
        }
      }
      out.write("Count of errors: " + m_errors.size() + "\n");
    }

    // Restore the unhandled and not handled errors
    m_errors.addAll(nonHandledErrors);
    
    // This is false only when some handle call returned false. Unhandled errors alone leave it
    // true.
    return allHandled;
  }

  /**
   * Returns the String version of the config setting
   */
  public String getSetting(String key)
    {
      String value = getSafeSetting(key);

      // A null value becomes "Called_In_Checkonly_Mode_null" through string concatenation.
      if (m_checkOnly && !"ignore".equals(value))

        return "Called_In_Checkonly_Mode_" + value;
      else
        return value;
    }

  public String getSafeSetting(String key)
    {
      return ((CheckIntegrityConfiguration) m_config.getConfiguration()).getSetting(key);
    }

  /**
   * Prints out settings to stream out
   */
  public void printSettings(Writer out) throws IOException
    {
      ((CheckIntegrityConfiguration) m_config.getConfiguration()).printSettings(out);
    }

  /**
   * If this is called then getSetting returns "ignore" unchanged, all other
   * values are returned prefixed with: Called_In_Checkonly_Mode_
   */
  public void checkOnly()
    {
      m_checkOnly = true;
    }

}
