/*
 * Kind of reconciliation run, stored as the task's "reconresulttype": a summary run with result
 * rows (1), a detail run (2), a status-only run as the reconciliation API does (4, the value
 * written for API tasks) and the summary-data API run (5).
 */
package kd.fi.frm.common.enums;

public enum DataTypeEnum {
    NotDetail(1),
    Detail(2),
    OnlyStatus(4),
    SUMMARY_API(5);

    private final int value;

    DataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
