/*
 * Outcome code of a reconciliation task. The index is what is stored as the task's
 * "reconresult" and returned to API callers as error code: 1 passed, 2 not passed, 3 to 10 the
 * failure reasons (no plan, no rule, book not initialised, book lookup outcomes, close switch
 * off, runtime error).
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum ReconcilationResultEnum {
    Pass(1),
    fail(2),
    noExecPlan(3),
    noExecRule(4),
    noInit(5),
    noBook(6),
    moreBook(7),
    notonly(8),
    closeParamOff(9),
    error(10);

    private final int index;

    ReconcilationResultEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public String getIndexString() {
        return String.valueOf(index);
    }

    public String getName() {
        switch (this) {
            case Pass:
                return ResManager.loadKDString("对账通过", "ReconcilationResultEnum_0", "fi-frm-common");
            case fail:
                return ResManager.loadKDString("对账不通过", "ReconcilationResultEnum_1", "fi-frm-common");
            case noExecPlan:
                return ResManager.loadKDString("未找到可执行的对账方案", "ReconcilationResultEnum_2", "fi-frm-common");
            case noExecRule:
                return ResManager.loadKDString("未找到可执行的取数规则", "ReconcilationResultEnum_3", "fi-frm-common");
            case noInit:
                return ResManager.loadKDString("账簿未结束初始化", "ReconcilationResultEnum_4", "fi-frm-common");
            case noBook:
                return ResManager.loadKDString("未找到对应的核算账簿", "ReconcilationResultEnum_5", "fi-frm-common");
            case moreBook:
                return ResManager.loadKDString("找到多个账簿类型的核算账簿", "ReconcilationResultEnum_6", "fi-frm-common");
            case notonly:
                return ResManager.loadKDString("对应的核算账簿不唯一", "ReconcilationResultEnum_7", "fi-frm-common");
            case closeParamOff:
                return ResManager.loadKDString("对账方案未开启对平结账", "ReconcilationResultEnum_8", "fi-frm-common");
            default:
                return ResManager.loadKDString("对账异常", "ReconcilationResultEnum_9", "fi-frm-common");
        }
    }

    /** The constant with the given index, or null when there is none. */
    public static ReconcilationResultEnum getOrgTypeEnumByIndex(int index) {
        for (ReconcilationResultEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
