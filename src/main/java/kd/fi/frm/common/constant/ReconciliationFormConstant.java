/* Entity names of the frm app, shared by the reconciliation services. */
package kd.fi.frm.common.constant;

public interface ReconciliationFormConstant {
    String FRM_TASK = "frm_task";
    String FRM_RECONCILIATION_SCHEME = "frm_reconciliation_scheme";
}
