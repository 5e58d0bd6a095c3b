package mellevex.imtables;

import mellevex.tables.TableDescriptor;

public class TaskQueueResult {

    public TaskQueueResult(TableDescriptor td, String queue, String dir) {
    }

    public static String getNameForDir(String dir) {
        return dir;
    }
}
