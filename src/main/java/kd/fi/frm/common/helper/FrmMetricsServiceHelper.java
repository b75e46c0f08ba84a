package kd.fi.frm.common.helper;

public class FrmMetricsServiceHelper {
}
