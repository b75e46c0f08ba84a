/*
 * Balance direction configured on a plan detail: debit ("1"), credit ("-1"), or empty ("0"),
 * meaning amounts are taken as they are and the direction is derived from the first account.
 * The codes match the account direction values 1 / -1 (see ReconServiceHelper.setDc).
 */
package kd.fi.frm.common.enums;

public enum BalanceDcEnum {
    DEBIT("1"),
    CREDIT("-1"),
    EMPTY("0");

    private final String value;

    BalanceDcEnum(String value) {
        this.value = value;
    }

    /** Looks a code up; null, blank or unknown codes give EMPTY. */
    public static BalanceDcEnum getEnum(String value) {
        for (BalanceDcEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return EMPTY;
    }
}
