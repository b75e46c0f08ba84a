/*
 * Reconciliation dimension (difference tab) of a plan detail: by account, by assist dimensions,
 * or by account plus assist dimensions. The value is what the "assisttype" column of cached
 * result rows holds; 1 (account) is the value the join logic treats as currency-only matching.
 */
package kd.fi.frm.common.enums;

public enum AssistTypeEnum {
    Acct(1),
    Assist(2),
    Asstact(3);

    private final int value;

    AssistTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
