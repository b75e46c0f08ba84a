/*
 * Amounts a reconciliation plan compares (also used as a plan detail's balance basis):
 * opening/debit/credit/closing all together, debit and credit movements, debit only or credit
 * only. The value is the stored code of the plan setting.
 */
package kd.fi.frm.common.enums;

public enum ReconAmountTypeEnum {
    DEBIT_CREDIT_CLOSE("1"),
    DEBIT_CREDIT("2"),
    DEBIT("3"),
    CREDIT("4");

    private final String value;

    ReconAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
