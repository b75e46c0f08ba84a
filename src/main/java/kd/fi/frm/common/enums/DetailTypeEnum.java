/*
 * Which difference a detail reconciliation looks into: the debit movement difference, the
 * credit movement difference, or the overall status (directions then follow the plan's amount
 * type).
 */
package kd.fi.frm.common.enums;

public enum DetailTypeEnum {
    DEBIT_DIFF,
    CREDIT_DIFF,
    STATUS
}
