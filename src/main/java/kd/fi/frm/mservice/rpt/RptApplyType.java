package kd.fi.frm.mservice.rpt;

public enum RptApplyType {
}
