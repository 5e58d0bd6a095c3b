package mellevex.util;

import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;

import java.util.HashSet;
import java.util.Vector;

public class StoreState {

    public StoreState(String study) {
    }

    public void setMode(int mode) {
    }

    public boolean load() throws IMException {
        return false;
    }

    public String getAttribute(String name) {
        return null;
    }

    public String getAttribute(String name, String defaultValue) {
        return defaultValue;
    }

    public HashSet getStagedDevices() {
        return new HashSet();
    }

    public String getArchiveDevice() {
        return null;
    }

    public String getArchiveServer() {
        return null;
    }

    public String[] getDotcomDevices() {
        return new String[0];
    }

    public String getNextToArchiveDevice(DotcomDevice self) throws IMException {
        return null;
    }

    public String getNextToStudyTop(DotcomDevice self) {
        return null;
    }

    public boolean modify(Vector args) throws IMException {
        return true;
    }

    public boolean lock() {
        return true;
    }

    public void unlock() {
    }

    public void backup() {
    }

    public void restore() {
    }
}
