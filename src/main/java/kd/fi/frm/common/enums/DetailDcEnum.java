package kd.fi.frm.common.enums;

public enum DetailDcEnum {
}
