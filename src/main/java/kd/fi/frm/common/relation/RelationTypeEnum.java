package kd.fi.frm.common.relation;

public enum RelationTypeEnum {
}
