package kd.fi.frm.common.task;

public enum TaskStatusEnum {
}
