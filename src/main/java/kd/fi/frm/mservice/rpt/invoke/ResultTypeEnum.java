package kd.fi.frm.mservice.rpt.invoke;

public enum ResultTypeEnum {
}
