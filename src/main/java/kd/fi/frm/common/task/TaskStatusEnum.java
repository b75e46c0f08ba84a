/*
 * Run state of a reconciliation task, stored as the "taskstatus" column of frm_task:
 * 0 not started, 1 running, 2 finished, 3 error, 4 stopped.
 */
package kd.fi.frm.common.task;

public enum TaskStatusEnum {
    NOTSTART("0"),
    DOING("1"),
    FINISHED("2"),
    ERROR("3"),
    STOPPED("4");

    private final String value;

    TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getDisplayName() {
        switch (this) {
            case NOTSTART: return kd.bos.dataentity.resource.ResManager.loadKDString("未开始", "TaskStatusEnum_0", "fi-frm-common");
            case DOING: return kd.bos.dataentity.resource.ResManager.loadKDString("执行中", "TaskStatusEnum_1", "fi-frm-common");
            case FINISHED: return kd.bos.dataentity.resource.ResManager.loadKDString("已完成", "TaskStatusEnum_2", "fi-frm-common");
            case ERROR: return kd.bos.dataentity.resource.ResManager.loadKDString("执行异常", "TaskStatusEnum_3", "fi-frm-common");
            default: return kd.bos.dataentity.resource.ResManager.loadKDString("已终止", "TaskStatusEnum_4", "fi-frm-common");
        }
    }

    public String getValue() {
        return value;
    }

    /** The constant with the given stored value, or null. */
    public static TaskStatusEnum getEnum(String value) {
        for (TaskStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
