package kd.fi.frm.mservice.snapshot;

public class SnapshotServiceImpl {
}
