/*
 * Parses command-line options into Properties and checks the integrity of one study, then reports
 * or tries to recover what was found. runCommand builds a StudyIntegrity that fills an ErrorList,
 * prints the errors, runs handleErrors either in recovery or in check-only mode, and writes a
 * RESULT line to the log before returning a status code.
 */
package mellevex.checkintegrity;

import mellevex.util.GetOpt;
import mellevex.util.IMScript;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;

/**
* Helper Script to check the integrity on a single study.
* As a result of the operation the result is appended to a
* log file if it is specified on commandline.
*/
public class CheckStudy extends IMScript {

	/**
	 * Maps -s to study, -l to a log file (appended to), -r to recover, -d to debug and -P / -F to
	 * partial / full mode. Null args,
	 * any other option, a GetOpt error or any throwable make the result false.
	 */
	protected boolean parseArguments(
		String[] args,
		Properties properties) {
		if (args == null)
			return false;
		boolean success = true;
		try {
			// Options s and l take an argument; r, d, P and F are flags.
			GetOpt opts = new GetOpt(args, "s:l:rdPF");
			String opt = null;

			while (null != (opt = opts.getNextOption())) {
				if ("s".equals(opt)) {
					properties.setProperty("study", opts.getArgument());
				} else if ("r".equals(opt)) {
					properties.setProperty("recover", "true");
				} else if ("d".equals(opt)) {
					properties.setProperty("debug", "true");
				} else if ("l".equals(opt)) {
					properties.setProperty("logfilename", opts.getArgument());
				} else if ("P".equals(opt)) {
					properties.setProperty("mode", "partial");
				} else if ("F".equals(opt)) {
					properties.setProperty("mode", "full");
				} else {
					success = false;
				}
			}
			if (0 != opts.getError()) {
				success = false;
			}
		} catch (Throwable t) {
			success = false;
		}
		return success;
	}

	protected int runCommand(Properties properties, int errorLevel) {
		ErrorList errorlist = new ErrorList();
		String logfilename = properties.getProperty("logfilename");
		String studyUID = properties.getProperty("study");
		String mode = properties.getProperty("mode", "partial");
		boolean debug = "true".equals(properties.getProperty("debug"));
		boolean recovery = "true".equals(properties.getProperty("recover"));
		Writer integrityLogWriter = null;
		Writer studyIntegrityWriter = null;
		try {
			// Without a log file the log goes into a StringWriter that nothing reads back, so
			// output is only kept when -l is given; the file is opened for appending.
			integrityLogWriter =
				(logfilename == null)
					? new StringWriter()
					: new FileWriter(logfilename, true);
			// With -d the detailed check output shares the log writer; otherwise it goes to a
			// separate in-memory writer.
			studyIntegrityWriter = (debug)? integrityLogWriter :	new StringWriter();
			StudyIntegrity studyIntegrity =
				new StudyIntegrity(
					studyUID,
					errorlist,
					studyIntegrityWriter,
					null,
					StudyIntegrity.OWNER_STATUS_UNKNOWN,
					mode);
			studyIntegrity.check();

			// No errors at all: the log gets RESULT: OK and the status is 0.
			if (errorlist.size() == 0) {
				integrityLogWriter.write("\nRESULT: OK\n");
				integrityLogWriter.flush();
				integrityLogWriter.close();
				return 0;
			}

			studyIntegrityWriter.write("\nDetected Errors\n");
			studyIntegrityWriter.flush();
			errorlist.print(studyIntegrityWriter);
			studyIntegrityWriter.flush();
			if (recovery) {
				studyIntegrityWriter.write("\nTry to recover detected errors\n");
				errorlist.handleErrors(studyIntegrityWriter);
				if (errorlist.size() != 0) {
					integrityLogWriter.write(
						"List of errors could not be recovered ["
							+ errorlist.size()
							+ "]:\n");
					integrityLogWriter.flush();
					errorlist.print(integrityLogWriter);
					integrityLogWriter.flush();
				}
			} else { // checkOnly
				studyIntegrityWriter.write(
					"\nChecking detected errors, no errors will be recovered\n");
				// checkOnly is set on the list before handleErrors runs, so this pass handles the
				// errors in check-only mode rather than recovering them.
				errorlist.checkOnly();
				errorlist.handleErrors(studyIntegrityWriter);
				if (errorlist.size() != 0) {
					integrityLogWriter.write(
						"List of detected errors:\n");
					integrityLogWriter.flush();
					errorlist.print(integrityLogWriter);
					integrityLogWriter.flush();
				}
			}
			// Status codes: 1 when recovery cleared every error, 0 when check-only handling left
			// none, -1 when errors remain.
			if (errorlist.size() == 0) {
				integrityLogWriter.write("\nRESULT: OK\n");
				integrityLogWriter.flush();
				integrityLogWriter.close();
				return (recovery? 1 : 0);
			} else {
				integrityLogWriter.write("\nRESULT: FAILED\n");
				integrityLogWriter.flush();
				integrityLogWriter.close();
				return -1;
			}
	    } catch (IOException e) {
		} catch(Throwable e) {
			try {
	            if (integrityLogWriter != null) {
	                e.printStackTrace(new PrintWriter(integrityLogWriter));
	                integrityLogWriter.write("\nRESULT: ERROR\n");
	            	integrityLogWriter.flush();
					integrityLogWriter.close();
	            }
	        } catch (IOException ex) {
	        }
		}
		return -1;
	}

	protected String toPrintString(Properties properties) {
		// For example study 1.2.3 with -F, -r and -l out.log gives "Checking Integrity of study
		// 1.2.3; Mode: full; Recover: true [log File: out.log]".
		String studyUID = properties.getProperty("study", "UNKNOWN_STUDY");
		String mode = properties.getProperty("mode", "partial");
		String recovery = properties.getProperty("recover", "false");
		String logFileName = properties.getProperty("logfilename", "");
		if (!"".equals(logFileName)) {
			logFileName = " [log File: " + logFileName + "]";
		}
		return "Checking Integrity of study " + studyUID +
	            "; Mode: " + mode +
	            "; Recover: " + recovery + logFileName;
	}

	public static void main(String args[]) {
		CheckStudy checkStudy = new CheckStudy();
		// Runs with error level 0 and prints the returned status.
		int retval = checkStudy.run(args, 0);
		System.out.println("Return: " + retval);
	}
}
