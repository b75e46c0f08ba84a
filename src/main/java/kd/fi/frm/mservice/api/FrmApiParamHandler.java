/*
 * Defines the map keys used for reconciliation API requests and responses, and validates incoming
 * parameter maps. checkParam only reports whether the required entries are present.
 * checkSummaryParam goes further and turns a request map into a SummaryParam, returning null as
 * soon as a required entry is missing.
 */
package kd.fi.frm.mservice.api;

import java.util.List;
import java.util.Map;

import kd.fi.frm.common.enums.ReconDataTypeEnum;
import kd.fi.frm.common.model.SummaryParam;

/**
 * API入参处理
 */
public class FrmApiParamHandler {

    /**
     * Response map keys; checkParam and checkSummaryParam only read the request-side keys below.
     */
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_MSG = "message";
    public static final String RESULT_CODE = "code";
    /**
     * 请求包参数-组织
     */
    public static final String PARAM_BIZ_ORG = "bizOrgId";
    // 业务账簿
    public static final String PARAM_BIZ_BOOK = "bizBookId";

    public static final String PARAM_APP = "appId";
    public static final String PARAM_PERIOD = "periodId";

    /**
     * 汇总列表入参
     */
    public static final String ORG_ID = "orgId";
    public static final String BOOK_TYPE_ID = "bookTypeId";
    /**
     * Same string as PARAM_PERIOD, so both validators read the same map entry.
     */
    public static final String PERIOD_ID = "periodId";
    public static final String ACCOUNT_NUMBERS = "accountNumbers";
    public static final String DATA_TYPE = "dataType";
    /**
     * 返回
     */
    public static final String DATA = "data";
    public static final String TASK_ID = "taskId";

    /**
     * 参数合法性校验
     */
    public static boolean checkParam(Map<String, Object> param, boolean isEnable) {
        // A null or empty map is rejected before any key is read.
        if (param == null || param.size() == 0) {
            return false;
        }
        if (param.get(PARAM_BIZ_ORG) == null) {
            return false;
        }
        // The book id is required only when isEnable is true; otherwise its absence is accepted.
        if (isEnable && param.get(PARAM_BIZ_BOOK) == null) {
            return false;
        }
        // The app id must be non-null and must not render as an empty string; the other ids are
        // only null-checked.
        if (param.get(PARAM_APP) == null || param.get(PARAM_APP).toString().isEmpty()) {
            return false;
        }
        if (param.get(PARAM_PERIOD) == null) {
            return false;
        }
        return true;
    }


    /**
     * 从任务信息拼接创建参数对象
     */
    public static SummaryParam checkSummaryParam(Map<String, Object> param) {
        if (param == null || param.size() == 0) {
            return null;
        }
        Object appObj = param.get(PARAM_APP);
        if (appObj == null || appObj.toString().isEmpty()) {
            return null;
        }
        Object orgObj = param.get(ORG_ID);
        if (orgObj == null) {
            return null;
        }
        Object bookTypeObj = param.get(BOOK_TYPE_ID);
        if (bookTypeObj == null) {
            return null;
        }
        Object periodObj = param.get(PERIOD_ID);
        if (periodObj == null) {
            return null;
        }
        SummaryParam summaryParam = new SummaryParam();
        summaryParam.setAppId(appObj.toString());
        // Ids are parsed from their string form, so a non-numeric value throws
        // NumberFormatException instead of returning null.
        summaryParam.setOrgId(Long.parseLong(orgObj.toString()));
        summaryParam.setBookTypeId(Long.parseLong(bookTypeObj.toString()));
        summaryParam.setPeriodId(Long.parseLong(periodObj.toString()));
        // Optional entries: a missing account list stays null, and the data type string is handed
        // to ReconDataTypeEnum.getEnum as-is, even when null.
        summaryParam.setAccountNumbers((List<String>) param.get(ACCOUNT_NUMBERS));
        summaryParam.setReconDataTypeEnum(ReconDataTypeEnum.getEnum((String) param.get(DATA_TYPE)));
        return summaryParam;
    }

}
