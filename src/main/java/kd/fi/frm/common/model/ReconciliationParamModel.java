package kd.fi.frm.common.model;

public class ReconciliationParamModel {
}
