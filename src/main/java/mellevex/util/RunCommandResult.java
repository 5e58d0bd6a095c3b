package mellevex.util;

/** Exit code and output of a command run by Helper.runCommandEx. */
public class RunCommandResult {

    private int exitCode;
    private String output;

    RunCommandResult(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public int getExitCode() {
        return exitCode;
    }

    public String toString() {
        return "exit code " + exitCode + ", output: " + output;
    }
}
