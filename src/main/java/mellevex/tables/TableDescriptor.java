package mellevex.tables;

import mellevex.imtables.TaskQueueFieldManager;
import mellevex.imtables.TaskQueueResult;

public class TableDescriptor {

    public String formParams = null;

    public TableDescriptor(String name) {
    }

    public void setFieldManager(TaskQueueFieldManager fm) {
    }

    public void setTableParams(TableParams params) {
    }

    public void setTableProperties(TableProperties props) {
    }

    public void setSortDepth(int depth) {
    }

    public void addExtraColumn(String name, Column column) {
    }

    public void setTopCells(TopCell[] cells) {
    }

    public void setResult(TaskQueueResult result) {
    }
}
