package kd.fi.frm.common.model.bizdata;

public class BizDataResult {
}
