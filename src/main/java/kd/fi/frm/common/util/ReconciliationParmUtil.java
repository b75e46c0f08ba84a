/*
 * Builds business data query parameters from a plan detail and its data rule: one BizDataParam
 * per enabled rule entry whose amount type the detail uses, plus the business assist filters of
 * the detail as id sets. Common filters (frm_commonfilter) are loaded here too.
 */
package kd.fi.frm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;

public class ReconciliationParmUtil {

    /** All common filters with their entries, keyed by id. */
    public static Map<Object, DynamicObject> getAllCommonFilter() {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("frm_commonfilter", new QFilter[0]);
        return map == null ? new HashMap<>(0) : map;
    }

    /** The detail's business filters as one id set map per filter; empty filters are skipped. */
    public static List<Map<String, Set<Long>>> getBizAssistSetFromBizFilter(BizReconPlanDetailModel detailModel) {
        return getBizAssistSetFromBizFilter(detailModel == null ? null : detailModel.getBizFilterAssistMapList());
    }

    /**
     * Business filters (assist key -> serialized id filter, as the plan model holds them) as one
     * id set map per filter; empty filters are skipped.
     */
    public static List<Map<String, Set<Long>>> getBizAssistSetFromBizFilter(List<Map<String, String>> bizFilterAssistMapList) {
        List<Map<String, Set<Long>>> result = new ArrayList<>(4);
        if (bizFilterAssistMapList == null) {
            return result;
        }
        for (Map<String, String> filter : bizFilterAssistMapList) {
            Map<String, Set<Long>> ids = new HashMap<>(8);
            if (filter != null) {
                for (Map.Entry<String, String> e : filter.entrySet()) {
                    Set<Long> set = e.getValue() == null || e.getValue().isEmpty() ? new HashSet<>(0)
                            : ReconciliationUtil.parseIds(String.valueOf(QFilter.fromSerializedString(e.getValue()).getValue()));
                    if (!set.isEmpty()) {
                        ids.put(e.getKey(), set);
                    }
                }
            }
            if (!ids.isEmpty()) {
                result.add(ids);
            }
        }
        return result;
    }

    /**
     * One query parameter per rule entry that is enabled, has an amount type of the detail and a
     * data type the run needs (init entries only in init runs, and the reverse).
     */
    public static List<BizDataParam> getDataRuleParam(BizReconPlanDetailModel detailModel, DynamicObject dataRule,
            Collection<Long> amountTypeList, ReconciliationParamModel paramModel, Long orgId, ReconAmountTypeEnum amountType) {
        List<BizDataParam> params = new ArrayList<>(8);
        if (dataRule == null || detailModel == null) {
            return params;
        }
        List<Map<String, Set<Long>>> bizAssist = getBizAssistSetFromBizFilter(detailModel);
        String appNumber = dataRule.getString("bizapp.number");
        Map<Object, DynamicObject> commonFilters = getAllCommonFilter();
        for (DynamicObject entry : dataRule.getDynamicObjectCollection("entryentity")) {
            if (entry.getBoolean("disable")) {
                continue;
            }
            long amtTypeId = entry.getDynamicObject("amttype") == null ? 0L : entry.getDynamicObject("amttype").getLong("id");
            if (amountTypeList != null && !amountTypeList.isEmpty() && !amountTypeList.contains(amtTypeId)) {
                continue;
            }
            BizDataTypeEnum type = BizDataTypeEnum.getEnum(entry.getInt("datatype"));
            if (type == null || (paramModel != null && paramModel.isInit() != (type == BizDataTypeEnum.Init))) {
                continue;
            }
            BizDataSourceConfig config = new BizDataSourceConfig();
            config.setRuleEntryId(entry.getLong("id"));
            config.setType(type);
            DynamicObject bizObj = entry.getDynamicObject("bizobj");
            config.setEntityKey(bizObj == null ? null : bizObj.getString("number"));
            DynamicObject commonFilter = commonFilters.get(entry.getLong("commonfilter.id"));
            if (commonFilter != null) {
                config.setBizDateField(commonFilter.getString("bizdate"));
                config.setPeriodField(commonFilter.getString("period"));
                for (DynamicObject dim : commonFilter.getDynamicObjectCollection("fieldmapentry")) {
                    config.getDimPropMap().put(AssistDataType.makeAssistKey(dim.getString("datatype"), dim.getString("entityid")),
                            dim.getString("fieldkey"));
                }
            }
            config.getDimPropMap().put("amount", entry.getString("amount_tag"));
            BizDataParam param = new BizDataParam();
            param.setSourceConfig(config);
            param.setEntityKey(config.getEntityKey());
            param.setAcctOrgID(orgId);
            param.setAppNumber(appNumber);
            param.setAssistIndexMap(detailModel.getBizAssistIndexMap());
            param.setAssistType(detailModel.getAssistType());
            param.setBizAssistIdSetMapList(new ArrayList<>(bizAssist));
            param.setNeedQueryBiz(detailModel.isNeedQueryBiz());
            params.add(param);
        }
        return params;
    }
}
