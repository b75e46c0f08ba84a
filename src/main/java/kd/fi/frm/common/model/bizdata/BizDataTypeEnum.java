package kd.fi.frm.common.model.bizdata;

public enum BizDataTypeEnum {
}
