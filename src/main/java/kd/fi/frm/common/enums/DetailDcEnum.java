/*
 * Direction of a detail row amount, with the same codes as voucher entry directions
 * (entrydc 1 = debit, -1 = credit).
 */
package kd.fi.frm.common.enums;

public enum DetailDcEnum {
    DEBIT(1),
    CREDIT(-1);

    private final int value;

    DetailDcEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
