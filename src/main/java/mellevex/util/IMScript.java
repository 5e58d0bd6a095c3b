package mellevex.util;

import mellevex.imsession.IMEnv;

import java.util.Properties;

/** A command-line script: its arguments are parsed into properties, then the command runs. */
public abstract class IMScript {

    /** The result of run when parseArguments fails, as for missing arguments. */
    private static final int RC_BAD_ARGUMENTS = -3;

    protected abstract boolean parseArguments(String[] argv, Properties props);

    protected abstract int runCommand(Properties props, int retry);

    protected abstract String toPrintString(Properties props);

    /** Called after a finished run (a result of 0 or less: the task is not retried). */
    protected void cleanup(Properties props) {
    }

    /** A message for a failed or retried run, or null. */
    protected DrWatson getWatsonMessage(Properties props, int taskCompletions, int rc) {
        return null;
    }

    /**
     * Parses the arguments, prints what runs and runs it; retry counts the earlier runs of the task.
     * Returns the command's result: 0 done, above 0 to be retried, below 0 failed.
     */
    public int run(String[] argv, int retry) {
        Properties props = new Properties();
        if (!parseArguments(argv, props)) {
            return RC_BAD_ARGUMENTS;
        }
        System.out.println(toPrintString(props));
        int rc = runCommand(props, retry);
        if (rc <= 0) {
            cleanup(props);
        }
        DrWatson watson = getWatsonMessage(props, retry, rc);
        if (watson != null) {
            new Syslog(getClass().getSimpleName(), 0, IMEnv.getEnv("LOG_FACILITY")).syslog(3, watson.toString());
        }
        return rc;
    }
}
