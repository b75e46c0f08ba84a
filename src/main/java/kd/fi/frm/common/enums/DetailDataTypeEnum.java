/*
 * Category of a detail reconciliation row. The value is the suffix appended to the task id to
 * form the cache key under which the rows of that category are kept.
 */
package kd.fi.frm.common.enums;

public enum DetailDataTypeEnum {
    EQUAL(".detail.equal"),
    NOT_EQUAL(".detail.notequal"),
    HAND_BILL(".detail.handbill"),
    HAND_VCH(".detail.handvch");

    private final String value;

    DetailDataTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
