/*
 * Implemented by the reconciliation services; it declares no constants (the task and plan entity
 * names are TaskDao.TASK and ReconciliationUtil.PLAN_ENTITY).
 */
package kd.fi.frm.common.constant;

public interface ReconciliationFormConstant {
}
