package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.TableDescriptor;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The tasks of a queue folder (TASKD_RC QUEUE_<queue>) or of its sub-folder dir, one row each. */
public class TaskQueueResult {

    public final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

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
    static Map<String, String> row(File f) {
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
        Map<String, String> row = new HashMap<String, String>();
        row.put("TSKF", name);
        row.put("PRIO", prio.matches("-?[0-9]+") ? String.valueOf(Integer.parseInt(prio)) : prio);
        row.put("RETRY", retry);
        row.put("TYPE", "class".equals(ext) ? "J" : "so".equals(ext) ? "C" : "S");
        row.put("MOD", dateTime(Helper.longToDateTime(f.lastModified())));
        row.put("TIME", dateTime(time));
        row.put("CMD", Helper.readTextFile(f.getPath()));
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
