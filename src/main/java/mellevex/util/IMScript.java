package mellevex.util;

import java.util.Properties;

public abstract class IMScript {

    protected abstract boolean parseArguments(String[] argv, Properties props);

    protected abstract int runCommand(Properties props, int retry);

    protected abstract String toPrintString(Properties props);

    protected void cleanup(Properties props) {
    }

    protected DrWatson getWatsonMessage(Properties props, int taskCompletions, int rc) {
        return null;
    }

    public int run(String[] argv, int retry) {
        return 0;
    }
}
