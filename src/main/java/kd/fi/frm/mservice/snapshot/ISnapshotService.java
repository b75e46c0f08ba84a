package kd.fi.frm.mservice.snapshot;

public interface ISnapshotService {
}
