/*
 * Builds the daily-close summary DataSet for a reconciliation task. The task's cached result sets
 * are gathered, rows from plan details switched off for the call are dropped, and each remaining
 * row is mapped into a fixed 17-column layout with account ids and readable assist dimension
 * names. getNeedQueryBaseData runs first and collects every base data id per type, so that names
 * and type names can be fetched in one batch. queryReconSchemeEntryFilterCfg supplies the scheme's
 * dimension filters, which fillAcctRowAssistName renders for account-level rows. The plan detail
 * models come from cache and are adjusted by ReconciliationUtil.planDetailAssist before the row
 * loop reads their index maps.
 */
package kd.fi.frm.mservice.api.summary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.common.util.ReconciliationUtil;

public class SummaryDataBuilder {

    /**
     * Used only to log per-value read failures while business assist names are assembled.
     */
    private static final Log logger = LogFactory.getLog(SummaryDataBuilder.class);

    /**
     * Output column names. Position i pairs with DATA_TYPES[i] and with row[i] in build, so all
     * three must change together.
     */
    private static final String[] FIELDS = {
            "status", "account",
            "assist_gl", "assit_app", "currency",
            "openingbalance_app", "openingbalance_gl", "openingbalance_diff",
            "debitamount_app", "debitamount_gl", "debitamount_diff",
            "creditamount_app", "creditamount_gl", "creditamount_diff",
            "closingbalance_app", "closingbalance_gl", "closingbalance_diff"};
    private static final DataType[] DATA_TYPES = {
            DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.LongType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType};

    /**
     * Returns an empty DataSet with the full schema when the task has no cache ids or the caches
     * hold no rows, so callers always get the same columns.
     */
    public static DataSet build(Long taskId, Long planId, ReconciliationParamModel paramModel) {
        DataSetBuilder builder = Algo.create("SummaryDataBuilder").createDataSetBuilder(new RowMeta(FIELDS, DATA_TYPES));

        // Each map value is the id of a cached DataSet holding part of the task's results; the
        // keys are not used.
        Map<String, String> cacheIdMap = AppCacheHelper.getAll(String.valueOf(taskId));
        if (cacheIdMap == null || cacheIdMap.size() == 0) {
            return builder.build();
        }
        // 明细信息
        Map<Long, RowMeta> detailRowMetaMap = new HashMap<>();
        List<Row> resultList = new ArrayList<>(1000);
        for (String cacheId : cacheIdMap.values()) {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            // Reads every row of the cached set in one list, from index 0 to the row count.
            List<Row> tmpList = cacheDataSet.getList(0, cacheDataSet.getRowCount());
            if (tmpList != null && tmpList.size() > 0) {
                resultList.addAll(tmpList);
                // The first row's plandetailid keys this set's RowMeta. Later, each row finds its
                // field layout through its own plandetailid, so rows of one plan detail share one
                // layout.
                detailRowMetaMap.put(tmpList.get(0).getLong("plandetailid"), cacheDataSet.getRowMeta());
            }
        }
        if (resultList.size() == 0) {
            return builder.build();
        }

        // The plan model is read from cache by plan id; its details supply the account ids and
        // assist index maps used for every row.
        BizReconPlanModel planModel = ReconModelCacheHelper.getPlanModel(String.valueOf(planId));
        // 提取有维度筛选的值
        Map<Long, Map<String, Set<Long>>> originPlanEntryFilter = queryReconSchemeEntryFilterCfg(planId);

        boolean api = paramModel.isApi();
        boolean init = paramModel.isInit();

        int size = planModel.getDetail().size();
        Map<Long, BizReconPlanDetailModel> detailInfoMap = new HashMap<>(size);
        Set<Long> ignorePlanDetailIds = new HashSet<>(size);
        if (size > 0) {
            for (BizReconPlanDetailModel detailModel : planModel.getDetail()) {
                detailInfoMap.put(detailModel.getId(), detailModel);
                // planCloseParam是一个配置开关,在每个明细项单独控制
                // api调用且非初始化时，未勾选日结的明细项不参与汇总
                if (!detailModel.isCloseParam() && api && !init) {
                    // Example: with api true, init false and a detail whose close switch is off,
                    // that detail's id lands here. Its rows are then removed before names are
                    // queried or rows are built. Non-API calls and init calls ignore nothing.
                    ignorePlanDetailIds.add(detailModel.getId());
                }
            }
        }
        // 删除不合理的明细项
        if (ignorePlanDetailIds.size() > 0) {
            // The list is rebuilt without the ignored details' rows, so both getNeedQueryBaseData
            // and the row loop see only the remaining rows.
            resultList = resultList.stream().filter(row -> !ignorePlanDetailIds.contains(row.getLong("plandetailid")))
                    .collect(Collectors.toList());
        }
        // Only the first org id is used, taken from the array form of the id collection; an empty
        // collection throws here.
        long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];

        // 获取需要查询的基础资料
        Map<String, Set<Long>> needQueryBaseData = getNeedQueryBaseData(resultList, orgId, detailInfoMap);
        // 查询基础资料名称
        Map<String/*基础资料类型*/, Map<String/*基础资料id*/, String/*基础资料名称*/>> baseDataName = ReconciliationUtil.getBaseDataName(needQueryBaseData);
        // 查询辅助资料类型名称
        Map<String, String> baseDataTypeName = ReconciliationUtil.queryAssistEntityName(needQueryBaseData.keySet());

        // Reassigned for each row from its assisttype column.
        int assistType;
        // 对每条记录进行组装日结数据行
        for (int seq = 0; seq < resultList.size(); seq++) {
            // 标准辅助核算
            boolean hasDealAssist = false;
            Row rowData = resultList.get(seq);
            // The 17 slots follow FIELDS. Slot 1 is filled only when the layout has a plandetailid
            // field, and slots 2 and 3 only by the assist handling below.
            Object[] row = new Object[17];
            row[0] = rowData.getString("status");
            row[4] = rowData.getLong("currency");
            row[5] = rowData.getBigDecimal("openingbalance_app");
            row[6] = rowData.getBigDecimal("openingbalance_gl");
            row[7] = rowData.getBigDecimal("openingbalance_diff");
            row[8] = rowData.getBigDecimal("debitamount_app");
            row[9] = rowData.getBigDecimal("debitamount_gl");
            row[10] = rowData.getBigDecimal("debitamount_diff");
            row[11] = rowData.getBigDecimal("creditamount_app");
            row[12] = rowData.getBigDecimal("creditamount_gl");
            row[13] = rowData.getBigDecimal("creditamount_diff");
            row[14] = rowData.getBigDecimal("closingbalance_app");
            row[15] = rowData.getBigDecimal("closingbalance_gl");
            row[16] = rowData.getBigDecimal("closingbalance_diff");
            Long plandetailid = rowData.getLong("plandetailid");
            BizReconPlanDetailModel detailModel = detailInfoMap.get(plandetailid);
            // The boxed value is unboxed to int, so the assisttype column must be present.
            assistType = rowData.getInteger("assisttype");
            // Account-level rows get only the business assist text in slot 3, taken from the
            // scheme filters. Setting hasDealAssist keeps the field loop from overwriting it, and
            // slot 2 stays null.
            if (AssistTypeEnum.Acct.getValue() == assistType) {
                // 科目级特殊处理
                hasDealAssist = true;
                String assistShowName = fillAcctRowAssistName(baseDataName, baseDataTypeName, detailModel, originPlanEntryFilter);
                row[3] = assistShowName;
            }
            // Fields come from the cached set's RowMeta for this plan detail, not from the row
            // itself.
            String[] fieldNames = detailRowMetaMap.get(plandetailid).getFieldNames();
            StringBuilder glAssistName;
            StringBuilder appAssistName;
            for (String fldName : fieldNames) {
                // 科目字段
                if ("plandetailid".equals(fldName)) {
                    // The account column holds the detail's account id set in Set.toString form,
                    // e.g. "[101, 102]".
                    Set<Long> acctIds = detailModel.getAccountIds();
                    // 处理科目
                    row[1] = acctIds.toString();
                } else if (fldName.contains("assist") && hasDealAssist == false) {
                    hasDealAssist = true;
                    glAssistName = new StringBuilder();
                    appAssistName = new StringBuilder();
                    // Index values are zero-based, so index 0 reads column "assist1_gl" and
                    // "app_show_assist1".
                    Map<String, Integer> glAssistIndexMap = detailModel.getGlAssistIndexMap();
                    Map<String/*AsstType*/, Map<String/*BizAssistAsstType*/, Integer>> asstTypeMappingIndex = detailModel.getAsstTypeMappingIndex();
                    // 处理标准辅助核算
                    for (Map.Entry<String, Integer> glAssist : glAssistIndexMap.entrySet()) {
                        // 字段下标从1开始
                        String assistVal = rowData.getString("assist" + (glAssist.getValue() + 1) + "_gl");
                        // 标准辅助核算字段名字
                        glAssistName.append(baseDataTypeName.get(glAssist.getKey())).append(":");
                        // 空处理
                        if (StringUtils.isNotEmpty(assistVal) && !"null".equals(assistVal) && !"0".equals(assistVal)) {
                            String showName = baseDataName.get(glAssist.getKey()).get(assistVal);
                            if (StringUtils.isNotEmpty(showName)) {
                                glAssistName.append(showName);
                            }
                        }
                        glAssistName.append(";");
                        // 处理业务辅助核算
                        String appValGroup = rowData.getString("app_show_assist" + (glAssist.getValue() + 1));
                        // 找到对应的业务辅助核算
                        Map<String/*BizAssistAsstType*/, Integer> mappingBizAssistIndexMap = asstTypeMappingIndex.get(glAssist.getKey());
                        // 如果没有找到业务辅助核算，直接展示基础值
                        if (mappingBizAssistIndexMap == null) {
                            // With no business mapping for this standard type, the app column
                            // holds a single id, which is named through the standard type's own
                            // name map.
                            appAssistName.append(baseDataTypeName.get(glAssist.getKey())).append(":");
                            if (StringUtils.isEmpty(appValGroup)) {
                                appAssistName.append(";");
                                continue;
                            }
                            String bizShowName = baseDataName.get(glAssist.getKey()).get(appValGroup);
                            appAssistName.append(bizShowName == null ? "" : bizShowName).append(";");
                            continue;
                        }
                        // 空处理
                        if (StringUtils.isEmpty(appValGroup)) {
                            // An empty business value still lists every mapped business type, as
                            // "label:," with no name.
                            for (Map.Entry<String/*BizAssistAsstType*/, Integer> bizAssist : mappingBizAssistIndexMap.entrySet()) {
                                appAssistName.append(baseDataTypeName.get(bizAssist.getKey())).append(":,");
                            }
                            continue;
                        }
                        // 处理每组值
                        String[] valGroups = appValGroup.split(";");
                        // Example: "11,22;33,44" with mapping {B1:1,B2:2} gives groups "11,22" and
                        // "33,44". Each group writes "B1:name11,B2:name22," before the trailing
                        // ',' is turned into ';'.
                        for (String valGroup : valGroups) {
                            String[] vals = valGroup.split(",");
                            // 拼接多种辅助资料到一个位置
                            for (Map.Entry<String/*BizAssistAsstType*/, Integer> bizAssist : mappingBizAssistIndexMap.entrySet()) {
                                appAssistName.append(baseDataTypeName.get(bizAssist.getKey())).append(":");
                                try {
                                    // Business indexes are one-based, so index 2 reads vals[1]. A
                                    // group with fewer values, or a type missing from
                                    // baseDataName, throws; the error is logged, and only the
                                    // label is kept for that type.
                                    String val = vals[bizAssist.getValue() - 1];
                                    String bizShowName = baseDataName.get(bizAssist.getKey()).get(val);
                                    appAssistName.append(bizShowName == null ? "" : bizShowName).append(",");
                                } catch (Exception e) {
                                    logger.warn("业务维度值读取失败", e);
                                }
                            }
                            // Whenever a ',' occurs anywhere in the text, the last character is
                            // replaced with ';' to close the group.
                            if (appAssistName.lastIndexOf(",") > -1) {
                                appAssistName.deleteCharAt(appAssistName.length() - 1);
                                appAssistName.append(";");
                            }
                        }
                    }
                    // Each of these checks drops one last character when its separator occurs
                    // anywhere in the text, to trim the closing separator.
                    if (appAssistName.lastIndexOf(",") > -1) {
                        appAssistName.deleteCharAt(appAssistName.length() - 1);
                    }
                    if (appAssistName.lastIndexOf(";") > -1) {
                        appAssistName.deleteCharAt(appAssistName.length() - 1);
                    }
                    if (glAssistName.lastIndexOf(";") > -1) {
                        glAssistName.deleteCharAt(glAssistName.length() - 1);
                    }
                    row[2] = glAssistName.toString();
                    row[3] = appAssistName.toString();
                }

            }
            // Rows are appended in resultList order, one output row per remaining input row.
            builder.append(row);

        }
        return builder.build();
    }

    /**
     * Collects, per type key, the ids whose names build will look up. Keys are added even when
     * they get no ids, so queryAssistEntityName in build still fetches their type names.
     */
    public static Map<String, Set<Long>> getNeedQueryBaseData(List<Row> resultList, Long orgId, Map<Long, BizReconPlanDetailModel> detailInfoMap) {
        Map<String/*基础资料类型*/, Set<Long>/*基础资料id*/> needQueryBasedata = new HashMap<>(10);
        resultList.forEach(row -> {
            Long plandetailid = row.getLong("plandetailid");
            BizReconPlanDetailModel detailModel = detailInfoMap.get(plandetailid);
            // 加载模型上业务维度字段和标准维度字段的关联关系后重新赋值
            ReconciliationUtil.planDetailAssist(detailModel, orgId);
            int assistType = row.getInteger("assisttype");
            if (AssistTypeEnum.Acct.getValue() != assistType) {
                // 给标准辅助资料赋值
                Map<String, Integer> glAssistIndexMap = detailModel.getGlAssistIndexMap();
                Map<String/*BizAssistAsstType*/, Integer> bizAssistIndexMap = detailModel.getBizAssistIndexMap();
                Map<String/*AsstType*/, Map<String/*BizAssistAsstType*/, Integer>> asstTypeMappingIndex = detailModel.getAsstTypeMappingIndex();
                for (Map.Entry<String, Integer> glAssist : glAssistIndexMap.entrySet()) {
                    Set<Long> glValSet = needQueryBasedata.computeIfAbsent(glAssist.getKey(), v -> new HashSet<>());
                    // A missing or non-numeric column defaults to 0, which is treated as no value
                    // and not collected.
                    long assistVal = FrmRowUtil.getLongVal(row, "assist" + (glAssist.getValue() + 1) + "_gl", 0L);
                    if (assistVal != 0) {
                        glValSet.add(assistVal);
                    }
                    Map<String/*BizAssistAsstType*/, Integer> mappingBizAssistIndexMap = asstTypeMappingIndex.get(glAssist.getKey());
                    if (mappingBizAssistIndexMap == null) {
                        // Unmapped standard types keep a single numeric id in the app column,
                        // collected under the standard type key.
                        Long val = row.getLong("app_show_assist" + (glAssist.getValue() + 1));
                        if (val == null || val == 0) {
                            continue;
                        }
                        Set<Long> bizValSet = needQueryBasedata.computeIfAbsent(glAssist.getKey(), v -> new HashSet<>());
                        bizValSet.add(val);
                        continue;
                    }
                    String appValGroup = row.getString("app_show_assist" + (glAssist.getValue() + 1));
                    // 空处理
                    if (StringUtils.isEmpty(appValGroup)) {
                        // Here all business types of the detail are initialised, not only those
                        // mapped to this standard type.
                        for (Map.Entry<String/*BizAssistAsstType*/, Integer> bizAssist : bizAssistIndexMap.entrySet()) {
                            // 只做空初始化
                            needQueryBasedata.computeIfAbsent(bizAssist.getKey(), v -> new HashSet<>());
                        }
                        continue;
                    }
                    // 处理每组值
                    String[] valGroups = appValGroup.split(";");
                    for (String valGroup : valGroups) {
                        String[] vals = valGroup.split(",");
                        // 拼接多种辅助资料到一个位置
                        for (Map.Entry<String/*BizAssistAsstType*/, Integer> bizAssist : bizAssistIndexMap.entrySet()) {
                            Set<Long> bizValSet = needQueryBasedata.computeIfAbsent(bizAssist.getKey(), v -> new HashSet<>());
                            // 部分值可能为空，出现异常
                            try {
                                // Empty or short groups make parsing fail, and that value is
                                // skipped. For example, "11,,33" yields an empty middle value, and
                                // "11,22," splits to only two values.
                                long val = Long.parseLong(vals[bizAssist.getValue() - 1]);
                                bizValSet.add(val);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } else {
                // Account-level rows carry their filter values as serialized QFilters, one map per
                // filter row, keyed by business type.
                List<Map<String, String>> bizFilterAssistMapList = detailModel.getBizFilterAssistMapList();
                for (Map<String, String> bizFilterAssistMap : bizFilterAssistMapList) {
                    for (Map.Entry<String, String> entry : bizFilterAssistMap.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        Set<Long> vals = needQueryBasedata.computeIfAbsent(key, v -> new HashSet<>());
                        if (StringUtils.isNotEmpty(value)) {
                            // 还原成id集合
                            QFilter idFilter = QFilter.fromSerializedString(value);
                            // The deserialized filter's value is taken as the id set, and its ids
                            // are added under the filter's type key.
                            Set<Long> basedataIds = (Set<Long>) idFilter.getValue();
                            if (!CollectionUtils.isEmpty(basedataIds)) {
                                vals.addAll(basedataIds);
                            }
                        }
                    }
                }
            }
        });
        return needQueryBasedata;
    }

    /**
     * Maps each scheme entry id to its dimension filter values, keyed by assist type.
     * fillAcctRowAssistName looks the result up by plan detail id.
     */
    public static Map<Long, Map<String, Set<Long>>> queryReconSchemeEntryFilterCfg(Long planId) {
        // Loads the reconciliation scheme from cache by plan id. The modular entries and the field
        // map entries are read from it.
        DynamicObject recPlan = BusinessDataServiceHelper.loadSingleFromCache("frm_reconciliation_scheme", new QFilter[]{
                new QFilter("id", "=", planId)
        });
        DynamicObjectCollection tab1Entry = recPlan.getDynamicObjectCollection("modularentryentity");
        DynamicObjectCollection fieldmapEntrys = recPlan.getDynamicObjectCollection("fieldmapentry");
        // The map is sized to the entry count with load factor 1.0, so it does not resize while
        // filling.
        Map<Long, Map<String, Set<Long>>> resultMap = new HashMap<>(tab1Entry.size(), 1.0F);
        for (DynamicObject acctEntryRow : tab1Entry) {
            long rowId = acctEntryRow.getLong("id");
            String assistFilter = acctEntryRow.getString("assistfilterinfo_tag");
            // Entries with a filled assistfilterinfo_tag get no map entry, so a lookup by their id
            // returns null.
            if (StringUtils.isNotEmpty(assistFilter)) {
                continue;
            }
            Map<String, Set<Long>> bizAssitmap = new HashMap<>(4);
            // 当前仅提取维度筛选的值
            for (DynamicObject fieldmapEntry : fieldmapEntrys) {
                String entityId = fieldmapEntry.getString("entityid");
                String fieldKey = fieldmapEntry.getString("fieldkey");
                String bdtype = fieldmapEntry.getString("datatype");
                // 判断是基础资料还是辅助资料
                List<DynamicObject> assits = null;
                Object dynamicObjectCollection;
                // Base data types are read from the entry's multi-select collection named by
                // fieldKey. Other types come from acctassistentry rows whose assistfield equals
                // fieldKey.
                if (AssistDataType.isBaseDataType(bdtype)) {
                    dynamicObjectCollection = acctEntryRow.getDynamicObjectCollection(fieldKey);
                } else {
                    DynamicObjectCollection acctassistentry = acctEntryRow.getDynamicObjectCollection("acctassistentry");
                    dynamicObjectCollection = acctassistentry.stream()
                            .filter(dyn -> fieldKey.equals(dyn.getString("assistfield"))).collect(Collectors.toList());
                }
                // Both branches yield a list, and a field with no selected values adds no key.
                if (((List<DynamicObject>) dynamicObjectCollection).isEmpty()) {
                    continue;
                }
                Set<Long> assistIdSet = new HashSet<>(10);
                for (DynamicObject row : (List<DynamicObject>) dynamicObjectCollection) {
                    if (AssistDataType.isBaseDataType(bdtype)) {
                        assistIdSet.add(row.getLong("fbasedataid_id"));
                    } else {
                        assistIdSet.add(row.getLong("assistvalue"));
                    }
                }
                // The key built here is the one fillAcctRowAssistName uses to index
                // baseDataTypeName and baseDataName.
                bizAssitmap.put(AssistDataType.makeAssistKey(bdtype, entityId), assistIdSet);
            }
            resultMap.put(rowId, bizAssitmap);
        }
        return resultMap;
    }

    // assistFilterRow格式为BizAssistAsstType:[1,22,3...]

    public static String fillAcctRowAssistName(Map<String, Map<String, String>> baseDataName, Map<String, String> baseDataTypeName, BizReconPlanDetailModel detailModel, Map<Long/*方案分录id*/, Map<String/*BizAssistAsstType*/, Set<Long>/*基础资料ids*/>> originPlanEntryFilter) {
        // Builds the business assist text for an account-level row, either from combined filter
        // types or from the scheme's per-entry filter values.
        StringBuilder appAssistName = new StringBuilder();
        // 检查业务维度赋值
        List<Map<String/*BizAssistAsstType*/, String>> bizFilterAssistMapList = detailModel.getBizFilterAssistMapList();
        if (detailModel.isGroupAssistFilter()) {
            // 筛选器组合维度类型
            Map<String, String> assistFilterRow = bizFilterAssistMapList.get(0);
            for (Map.Entry<String/*BizAssistAsstType*/, String> entry : assistFilterRow.entrySet()) {
                String key = entry.getKey();
                appAssistName.append(baseDataTypeName.get(key)).append("+");
            }
            appAssistName.deleteCharAt(appAssistName.length() - 1);
        } else if (bizFilterAssistMapList.size() > 0) {
            // 变化的维度类型
            // 获取变化的那一列
            Map<String/*BizAssistAsstType*/, Set<Long>> detailModelFilterCfg = originPlanEntryFilter.get(detailModel.getId());
            // With no scheme filter recorded for this detail id, the result is an empty string.
            if (detailModelFilterCfg == null) {
                return appAssistName.toString();
            }
            for (Map.Entry<String/*BizAssistAsstType*/, Set<Long>> entry : detailModelFilterCfg.entrySet()) {
                String key = entry.getKey();
                appAssistName.append(baseDataTypeName.get(key)).append(":");
                Set<Long> basedataIds = entry.getValue();
                Map<String, String> nameMap = baseDataName.get(key);
                // A type with no name map or no ids keeps only its label and gets no ';', so the
                // next label follows directly.
                if (nameMap == null || basedataIds == null) {
                    continue;
                }
                for (Long basedataId : basedataIds) {
                    String name = nameMap.get(String.valueOf(basedataId));
                    if (StringUtils.isNotEmpty(name)) {
                        appAssistName.append(name).append(",");
                    }
                }
                // 有维度追加，则去掉多余逗号
                if (appAssistName.length() > 0 && appAssistName.charAt(appAssistName.length() - 1) == ',') {
                    appAssistName.deleteCharAt(appAssistName.length() - 1);
                }
                appAssistName.append(";");
            }
        }
        // Removes the final ';', so {K1:[5,6]} named a and b yields "T1:a,b".
        if (appAssistName.lastIndexOf(";") > -1) {
            appAssistName.deleteCharAt(appAssistName.length() - 1);
        }
        return appAssistName.toString();
    }
}
