package mellevex.imtables;

/**
 * The fields of a task row as TaskOperToolbox.printTaskRow shows them: priority, retry counter, type,
 * modification time, time of the task's name and its command. TSKF, the task file's name, is the key.
 */
public class TaskQueueFieldManager {

    public final String[] fields = {"PRIO", "RETRY", "TYPE", "MOD", "TIME", "CMD"};
    public final String[] titles = {"Priority", "Retry", "Type", "Modified", "Time", "Command"};
}
