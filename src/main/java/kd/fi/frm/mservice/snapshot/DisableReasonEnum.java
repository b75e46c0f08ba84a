package kd.fi.frm.mservice.snapshot;

public enum DisableReasonEnum {
}
