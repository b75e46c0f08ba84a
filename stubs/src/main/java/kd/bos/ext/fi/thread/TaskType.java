/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.ext.fi.thread;

/** Kinds of finance background tasks; each kind gets its own pool in ThreadService. */
public enum TaskType {
    FRM_DETAIL_TASK, FRM_PLAN_ENTRY_TASK, FRM_SUMMARY_BIZ
}
