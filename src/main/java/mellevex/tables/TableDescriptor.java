package mellevex.tables;

import mellevex.imtables.TaskQueueFieldManager;
import mellevex.imtables.TaskQueueResult;

import java.util.Vector;

/** What a table shows: its fields and rows, parameters, extra columns and top cells, and its form. */
public class TableDescriptor {

    /** The attributes of the table's FORM tag. */
    public String formParams;

    TaskQueueFieldManager fieldManager;
    TableParams params;
    int sortDepth = 1;
    /** Extra columns (the toolbox adds "_FIRST") come before the fields. */
    final Vector extraColumns = new Vector();
    TopCell[] topCells = new TopCell[0];
    TaskQueueResult result;

    public TableDescriptor(String page) {
        formParams = "NAME=\"tableForm\" ACTION=\"" + page + "\"";
    }

    public void setFieldManager(TaskQueueFieldManager fieldManager) {
        this.fieldManager = fieldManager;
    }

    public void setTableParams(TableParams params) {
        this.params = params;
    }

    public void setTableProperties(TableProperties properties) {
    }

    public void setSortDepth(int sortDepth) {
        this.sortDepth = sortDepth;
    }

    public void addExtraColumn(String name, Column column) {
        extraColumns.add(column);
    }

    public void setTopCells(TopCell[] topCells) {
        this.topCells = topCells;
    }

    public void setResult(TaskQueueResult result) {
        this.result = result;
    }
}
