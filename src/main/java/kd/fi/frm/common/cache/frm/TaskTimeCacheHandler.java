/*
 * Collects the elapsed time of each stage of a task (stage, plan entry, rule id, start, end) in
 * memory and writes them to frm_task_timeentry when the task ends.
 */
package kd.fi.frm.common.cache.frm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DB;

public class TaskTimeCacheHandler {
    private static final Map<Long, List<Object[]>> ROWS = new ConcurrentHashMap<>();

    public static void addTaskTimeCacheRow(Long taskId, int stage, long planEntryId, long ruleId, long start, long end) {
        ROWS.computeIfAbsent(taskId, k -> java.util.Collections.synchronizedList(new ArrayList<>()))
            .add(new Object[]{stage, planEntryId, ruleId, start, end});
    }

    /** Writes and forgets the collected rows of the task. */
    public static void saveTaskTimeEntry(Long taskId) {
        List<Object[]> rows = ROWS.remove(taskId);
        if (rows == null) {
            return;
        }
        int seq = 0;
        synchronized (rows) {
            for (Object[] r : rows) {
                DB.execute("insert into frm_task_timeentry (id, parentid, seq, stage, planentryid, ruleid, starttime, endtime, cost)"
                        + " values (?,?,?,?,?,?,?,?,?)", Arrays.asList(DB.genLongId("frm_task_timeentry"), taskId, ++seq, r[0], r[1], r[2],
                    new Timestamp((Long) r[3]), new Timestamp((Long) r[4]), (Long) r[4] - (Long) r[3]));
            }
        }
    }
}
