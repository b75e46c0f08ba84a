/*
 * Kind of amount a data rule entry fetches ("datatype" column of the rule entries): initial
 * balance, period opening balance, period closing balance, debit movement, credit movement.
 */
package kd.fi.frm.common.model.bizdata;

import kd.bos.dataentity.resource.ResManager;

public enum BizDataTypeEnum {
    Init(1),
    PeriodStart(2),
    Close(3),
    Debit(4),
    Credit(5);

    private final int value;

    BizDataTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        switch (this) {
            case Init:
                return ResManager.loadKDString("初始化余额", "BizDataTypeEnum_0", "fi-frm-common");
            case PeriodStart:
                return ResManager.loadKDString("期初余额", "BizDataTypeEnum_1", "fi-frm-common");
            case Close:
                return ResManager.loadKDString("期末余额", "BizDataTypeEnum_2", "fi-frm-common");
            case Debit:
                return ResManager.loadKDString("借方发生额", "BizDataTypeEnum_3", "fi-frm-common");
            default:
                return ResManager.loadKDString("贷方发生额", "BizDataTypeEnum_4", "fi-frm-common");
        }
    }

    /** The constant with the given stored value, or null when there is none. */
    public static BizDataTypeEnum getEnum(int value) {
        for (BizDataTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
