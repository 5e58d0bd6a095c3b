package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/** The tasks of a queue folder (TASKD_RC QUEUE_<queue>) or of its sub-folder dir, one row each. */
public class TaskQueueResult {

    public final Vector rows = new Vector();

    public TaskQueueResult(TableDescriptor descriptor, String queue, String dir) {
        IMProperties taskdRC = new IMProperties();
        taskdRC.recRead(IMEnv.getEnv("TASKD_RC"));
        String folder = taskdRC.getProperty("QUEUE_" + queue);
        if (folder == null)
            return;
        File[] files = new File(folder.split(" ")[0], dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].isFile())
                rows.add(row(files[i]));
    }

    /** The task file name <prio>.<time>_<retry>.<ext> read as printTaskRow reads it. */
    static Hashtable row(File f) {
        String name = f.getName();
        String prio = "-1", time = "", retry = "0";
        int p0 = name.indexOf('.'), p1 = name.indexOf('_', p0 + 1), p2 = name.indexOf('.', p1 + 1);
        if (p0 != -1)
            prio = name.substring(0, p0);
        if (p0 != -1 && p1 != -1)
            time = name.substring(p0 + 1, p1);
        if (p0 != -1 && p1 != -1 && p2 != -1)
            retry = name.substring(p1 + 1, p2);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        Hashtable row = new Hashtable();
        row.put("TSKF", name);
        row.put("PRIO", prio.matches("-?[0-9]+") ? String.valueOf(Integer.parseInt(prio)) : prio);
        row.put("RETRY", retry);
        row.put("TYPE", "class".equals(ext) ? "J" : "so".equals(ext) ? "C" : "S");
        row.put("MOD", dateTime(Helper.longToDateTime(f.lastModified())));
        row.put("TIME", dateTime(time));
        String cmd = Helper.readTextFile(f.getPath());
        if (cmd != null) // an unreadable file has no CMD, as before (a Hashtable takes no null)
            row.put("CMD", cmd);
        return row;
    }

    private static String dateTime(String time) {
        try {
            return IMType.getTypeFor("DA_TM").display(time.substring(0, 8) + "_" + time.substring(8));
        } catch (RuntimeException e) {
            return "-";
        }
    }

    /** The sub-folder as it goes into the page's cDir parameter ("" for the queue itself). */
    public static String getNameForDir(String dir) {
        return dir == null ? "" : dir;
    }
}
