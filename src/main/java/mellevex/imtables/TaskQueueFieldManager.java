package mellevex.imtables;

public class TaskQueueFieldManager {
}
