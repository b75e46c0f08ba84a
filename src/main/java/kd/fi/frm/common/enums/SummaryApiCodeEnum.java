/*
 * Result codes of the summary-data API: the code and message returned by getSummaryData.
 */
package kd.fi.frm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Result codes of the summary-data API; getValue gives the code string sent to the caller and
 * getName the matching localized message, both read per constant.
 */
public enum SummaryApiCodeEnum {
    SUCCESS("0"),
    FAIL("1"),
    INVALID_PARAMS("2"),
    LIMIT_EXCEED("3"),
    BUILD_TASK_FAIL("4");

    private final String value;

    SummaryApiCodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * FAIL has no case of its own and falls to the default branch, so it shares the generic
     * failure text; any constant added later without a case gets that text too.
     */
    public String getName() {
        switch (this) {
            case SUCCESS:
                return ResManager.loadKDString("成功", "SummaryApiCodeEnum_0", "fi-frm-common");
            case INVALID_PARAMS:
                return ResManager.loadKDString("参数错误", "SummaryApiCodeEnum_2", "fi-frm-common");
            case LIMIT_EXCEED:
                return ResManager.loadKDString("正在执行的汇总任务已达上限，请稍后再试", "SummaryApiCodeEnum_3", "fi-frm-common");
            case BUILD_TASK_FAIL:
                return ResManager.loadKDString("创建汇总任务失败", "SummaryApiCodeEnum_4", "fi-frm-common");
            default:
                return ResManager.loadKDString("失败", "SummaryApiCodeEnum_1", "fi-frm-common");
        }
    }
}
