package mellevex.util;

/** Exit code and output of a command run by Helper.runCommandEx. */
public class RunCommandResult {

    private int exitCode;

    public int getExitCode() {
        return exitCode;
    }
}
