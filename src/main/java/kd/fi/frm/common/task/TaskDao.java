package kd.fi.frm.common.task;

public class TaskDao {
}
