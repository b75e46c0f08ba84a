/*
 * In-process cache of the frm app: per batch, the serialized (base64) TaskInfo of each task and
 * the cache ids of data sets; per key, lists and result flags. updateTaskStatus changes the cached
 * TaskInfo; updateTaskStatusWithDB does the same and writes the frm_task row.
 */
package kd.fi.frm.common.cache.frm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;

public class AppCacheHelper {
    private static final Map<String, Map<String, String>> TASK_CACHE = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> LISTS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> RESULTS = new ConcurrentHashMap<>();
    private static final Map<String, Integer> REST_COUNTS = new ConcurrentHashMap<>();

    public static void putTaskCache(String group, String key, String value) {
        TASK_CACHE.computeIfAbsent(group, k -> new ConcurrentHashMap<>()).put(key, value);
    }

    public static String getTaskCache(String group, String key) {
        Map<String, String> m = TASK_CACHE.get(group);
        return m == null ? null : m.get(key);
    }

    /** Copy of all entries of a group (empty map when none). */
    public static Map<String, String> getAll(String group) {
        Map<String, String> m = TASK_CACHE.get(group);
        return m == null ? new HashMap<>() : new HashMap<>(m);
    }

    public static void removeAll(String group) {
        TASK_CACHE.remove(group);
    }

    /** A fresh unique key for a cached data set entry. */
    public static String getCacheTaskId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void putResultCache(String key, Boolean value) {
        RESULTS.put(key, value);
    }

    public static void addList(String key, String value) {
        LISTS.computeIfAbsent(key, k -> java.util.Collections.synchronizedList(new ArrayList<>())).add(value);
    }

    /** Detail rows still allowed for the task; starts at the limit. */
    public static int getDetailRestCount(String taskId, int limit) {
        return REST_COUNTS.getOrDefault(taskId, limit);
    }

    public static void updateDetailRestCount(String taskId, int limit, int restCount) {
        REST_COUNTS.put(taskId, Math.max(0, Math.min(limit, restCount)));
    }

    /**
     * Updates the cached TaskInfo: null arguments leave the field unchanged. A Pass code never
     * replaces an earlier non-Pass code; addExedStep adds to the executed steps (percent follows).
     * Returns the updated TaskInfo, or null when it is not cached.
     */
    public static synchronized TaskInfo updateTaskStatus(String batchNo, String taskId, ReconcilationResultEnum code,
                                                         String status, TaskStatusEnum taskStatus, Integer addExedStep, String[] error) {
        String cached = getTaskCache(batchNo, taskId);
        if (cached == null) {
            return null;
        }
        TaskInfo t = SerializationUtils.deSerializeFromBase64(cached);
        apply(t, code, status, taskStatus, addExedStep, error);
        putTaskCache(batchNo, taskId, SerializationUtils.serializeToBase64(t));
        return t;
    }

    /** updateTaskStatus plus the same change on the frm_task row (loaded from it when not cached). */
    public static synchronized void updateTaskStatusWithDB(String batchNo, String taskId, ReconcilationResultEnum code,
                                                           String status, TaskStatusEnum taskStatus, Integer addExedStep, String[] error) {
        TaskInfo t = updateTaskStatus(batchNo, taskId, code, status, taskStatus, addExedStep, error);
        TaskInfo db = TaskDao.getTaskInfo(Long.parseLong(taskId));
        if (db == null) {
            return;
        }
        if (t == null) {
            apply(db, code, status, taskStatus, addExedStep, error);
            t = db;
        } else {
            // header fields that only the database knows stay as stored
            if (t.getPlanId() == null) t.setPlanId(db.getPlanId());
            if (t.getDataRuleId() == null) t.setDataRuleId(db.getDataRuleId());
            if (t.getGlAppCfgId() == null) t.setGlAppCfgId(db.getGlAppCfgId());
            if (t.getAppId() == null) t.setAppId(db.getAppId());
            if (t.getBookTypeId() == null) t.setBookTypeId(db.getBookTypeId());
        }
        TaskDao.updateTaskHeader(t);
        if (taskStatus == TaskStatusEnum.FINISHED || taskStatus == TaskStatusEnum.ERROR || taskStatus == TaskStatusEnum.STOPPED) {
            if (taskStatus == TaskStatusEnum.ERROR) {
                TaskDao.failTask(batchNo, t.getId());
            } else {
                TaskDao.finishTask(t.getId(), t.getCode());
            }
        }
    }

    private static void apply(TaskInfo t, ReconcilationResultEnum code, String status, TaskStatusEnum taskStatus,
                              Integer addExedStep, String[] error) {
        if (code != null) {
            ReconcilationResultEnum old = t.getCode();
            if (code != ReconcilationResultEnum.Pass || old == null || old == ReconcilationResultEnum.Pass) {
                t.setCode(code);
            }
        }
        if (status != null) {
            t.setStatus(status);
        }
        if (taskStatus != null) {
            TaskStatusEnum old = t.getTaskStatus();
            // a finished or failed task is not set back to running
            if (!(taskStatus == TaskStatusEnum.DOING && (old == TaskStatusEnum.FINISHED || old == TaskStatusEnum.ERROR
                    || old == TaskStatusEnum.STOPPED))) {
                t.setTaskStatus(taskStatus);
            }
            if (taskStatus == TaskStatusEnum.FINISHED || taskStatus == TaskStatusEnum.ERROR) {
                t.setPercent(100);
            }
            if (taskStatus == TaskStatusEnum.ERROR) {
                t.setStatus("3");
            }
        }
        if (addExedStep != null) {
            t.setExedStep(t.getExedStep() + addExedStep);
            if (t.getTotalStep() > 0 && t.getPercent() < 100) {
                t.setPercent(Math.min(99, t.getExedStep() * 100 / t.getTotalStep()));
            }
        }
        if (error != null) {
            t.setError(error);
        }
    }
}
