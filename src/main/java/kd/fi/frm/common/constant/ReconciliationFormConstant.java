package kd.fi.frm.common.constant;

public interface ReconciliationFormConstant {
}
