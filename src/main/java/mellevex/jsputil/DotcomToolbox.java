package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

public class DotcomToolbox {

    /**
     * Start setting the parent devices staged for the study, recursively: queues a
     * SetParentStaged task.
     */
    public static void setParentStaged(String study) {
        Helper.startTask(casesCommand("SetParentStaged") + " -s \"" + study + "\"",
                "0190", "class", IMEnv.getEnv("TASKD_NET_QUEUE"));
    }

    /**
     * Start synchronizing the study attributes with the other devices, or with the given
     * device: queues a SynchronizeAttributes task.
     */
    public static void synchronizeAttributes(String study, String device) {
        String myCmd = casesCommand("SynchronizeAttributes") + " -s \"" + study + "\"";
        if (device != null) {
            myCmd += " -H " + device;
        }
        Helper.startTask(myCmd, "0190", "class", IMEnv.getEnv("TASKD_NET_QUEUE"));
    }

    /** The class name of a task in the package that CASES_HOME names. */
    private static String casesCommand(String name) {
        String myCmd = IMEnv.getEnv("CASES_HOME");
        return myCmd.substring(myCmd.lastIndexOf('/') + 1) + "." + name;
    }
}
