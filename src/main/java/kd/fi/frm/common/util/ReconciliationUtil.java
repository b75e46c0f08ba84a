/*
 * Shared lookups of the reconciliation engine: the plan (frm_reconciliation_scheme, built by
 * ReconModelCacheHelper) and its data rule (frm_datarule with entries "entryentity"), account
 * trees (bd_accountview: accounttable, parent, masterid, isleaf, dc), base data / assistant data
 * ids and names, flex-field mapping (bos_flex_property: valuesource, valuesource_number), assist id maps and balance directions.
 */
package kd.fi.frm.common.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

public class ReconciliationUtil {

    public static final String PLAN_ENTITY = "frm_reconciliation_scheme";
    public static final String RULE_ENTITY = "frm_datarule";
    private static final String ASSIST_DETAIL = "bos_assistantdata_detail";

    /** Tags the task's logger with the current thread's id, unless a submitting thread is already set. */
    public static void initFrmLoggerCache(FrmLogger frmLogger) {
        if (frmLogger == null) {
            return;
        }
        if (frmLogger.getParentThread() == null) {
            frmLogger.setParentThread(String.valueOf(Thread.currentThread().getId()));
        }
    }

    /**
     * The enabled plan of the org, book type and app (the one holding planDetailId when given),
     * as built by ReconModelCacheHelper; null when there is none. periodId is not a plan key.
     */
    public static BizReconPlanModel getPlanModel(Long bookTypeId, Long orgId, String appId, Long periodId, Long planDetailId) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        filters.add(new QFilter("bizapp", "=", appId));
        filters.add(new QFilter("enable", "=", "1"));
        DynamicObjectCollection plans = QueryServiceHelper.query(PLAN_ENTITY, "id", filters.toArray(new QFilter[0]), "id");
        for (DynamicObject plan : plans) {
            BizReconPlanModel model = ReconModelCacheHelper.getPlanModel(String.valueOf(plan.getLong("id")));
            if (model == null) {
                continue;
            }
            if (planDetailId == null || planDetailId == 0L || getDetailModel(model, planDetailId) != null) {
                return model;
            }
        }
        return null;
    }

    /** The plan's detail with the given id, or null. */
    public static BizReconPlanDetailModel getDetailModel(BizReconPlanModel planModel, Long detailId) {
        if (planModel == null || planModel.getDetail() == null || detailId == null) {
            return null;
        }
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            if (detailId.equals(detail.getId())) {
                return detail;
            }
        }
        return null;
    }

    /**
     * Drops plan details the request does not ask for: details sharing no account with requested
     * accounts (account ids, or account numbers of the plan's account table), and details of
     * another dimension when the request names one.
     */
    public static void filterPlanEntryByParam(BizReconPlanModel planModel, ReconciliationParamModel paramModel) {
        if (planModel == null || planModel.getDetail() == null || paramModel == null) {
            return;
        }
        Set<Long> accountIds = paramModel.getAccountIds();
        boolean byNumber = paramModel.getAccountNumbers() != null && !paramModel.getAccountNumbers().isEmpty();
        if (byNumber) {
            accountIds = new HashSet<>(16);
            for (DynamicObject acct : QueryServiceHelper.query("bd_accountview", "id", new QFilter[] {
                    new QFilter("accounttable", "=", planModel.getAccoutTableId()),
                    new QFilter("number", "in", paramModel.getAccountNumbers())})) {
                accountIds.add(acct.getLong("id"));
            }
        }
        for (Iterator<BizReconPlanDetailModel> it = planModel.getDetail().iterator(); it.hasNext();) {
            BizReconPlanDetailModel detail = it.next();
            if (paramModel.getAssistTypeEnum() != null && detail.getAssistType() != null
                    && paramModel.getAssistTypeEnum() != detail.getAssistType()) {
                it.remove();
                continue;
            }
            Collection<Long> detailAccts = detail.getAccountIds();
            if (byNumber && (detailAccts == null || detailAccts.isEmpty())) {
                it.remove();
            } else if (accountIds != null && (byNumber || !accountIds.isEmpty()) && detailAccts != null && !detailAccts.isEmpty()) {
                boolean hit = false;
                for (Long id : detailAccts) {
                    if (accountIds.contains(id)) {
                        hit = true;
                        break;
                    }
                }
                if (!hit) {
                    it.remove();
                }
            }
        }
    }

    /**
     * The data rule with its entries; with an amount type only the entries of the data types that
     * amount type needs are kept (null type keeps all). Null when the rule is missing or no
     * entry is left.
     */
    public static DynamicObject getDataRule(Long ruleId, ReconAmountTypeEnum amountType) {
        if (ruleId == null || ruleId == 0L) {
            return null;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(ruleId, RULE_ENTITY);
        if (rule == null) {
            return null;
        }
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        if (amountType != null && entries != null) {
            Set<Integer> types = dataTypesOf(amountType);
            entries.removeIf(e -> !types.contains(e.getInt("datatype")));
        }
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        return rule;
    }

    private static Set<Integer> dataTypesOf(ReconAmountTypeEnum amountType) {
        Set<Integer> types = new HashSet<>(8);
        types.add(BizDataTypeEnum.Init.getValue());
        switch (amountType) {
            case DEBIT:
                types.add(BizDataTypeEnum.Debit.getValue());
                break;
            case CREDIT:
                types.add(BizDataTypeEnum.Credit.getValue());
                break;
            case DEBIT_CREDIT:
                types.add(BizDataTypeEnum.Debit.getValue());
                types.add(BizDataTypeEnum.Credit.getValue());
                break;
            default:
                for (BizDataTypeEnum t : BizDataTypeEnum.values()) {
                    types.add(t.getValue());
                }
        }
        return types;
    }

    public static void planDetailAssist(BizReconPlanDetailModel detailModel, Long orgId) {
        planDetailAssist(detailModel, orgId, null, null);
    }

    /**
     * Normalises the assist set-up of a plan detail for an org: each ledger assist with an assist
     * mapping of the org gets the business assist keys of that mapping (asstTypeMappingIndex), and
     * keys the business index map lacks get the next free index. Currency and book type do not
     * change the mapping here.
     */
    public static void planDetailAssist(BizReconPlanDetailModel detailModel, Long orgId, Long currency, Long bookTypeId) {
        if (detailModel == null) {
            return;
        }
        Map<String, Integer> bizIndex = detailModel.getBizAssistIndexMap();
        Map<String, Integer> glIndex = detailModel.getGlAssistIndexMap();
        Map<String, Map<String, Integer>> mappingIndex = detailModel.getAsstTypeMappingIndex();
        if (bizIndex == null || glIndex == null || mappingIndex == null) {
            return;
        }
        int next = bizIndex.isEmpty() ? 1 : java.util.Collections.max(bizIndex.values()) + 1;
        for (Map.Entry<String, Long> mapping : detailModel.getAssistDataMapping().entrySet()) {
            for (Map<String, Object> r : DB.query("select e.bizassistkeys from frm_assistmapping_entry e join frm_assistmapping m"
                    + " on m.id = e.parentid where m.id = ? and m.org = ? order by e.seq limit 1",
                    java.util.Arrays.asList(mapping.getValue(), orgId))) {
                Map<String, Integer> keys = new java.util.LinkedHashMap<>();
                for (String key : String.valueOf(r.get("bizassistkeys")).split(",")) {
                    if (!bizIndex.containsKey(key.trim())) {
                        bizIndex.put(key.trim(), next++);
                    }
                    keys.put(key.trim(), bizIndex.get(key.trim()));
                }
                mappingIndex.put(mapping.getKey(), keys);
            }
        }
    }

    /** The non-zero ids in a text such as "1,2" or "[1, 2]", in their order. */
    public static Set<Long> parseIds(String text) {
        Set<Long> ids = new java.util.LinkedHashSet<>();
        if (text != null) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("-?\\d+").matcher(text);
            while (m.find()) {
                ids.add(Long.valueOf(m.group()));
            }
        }
        ids.remove(0L);
        return ids;
    }

    /** +1 / -1 for debit / credit (EMPTY counts as debit). */
    public static BigDecimal getBalanceDc(BalanceDcEnum balanceDc) {
        return BalanceDcEnum.CREDIT == balanceDc ? BigDecimal.ONE.negate() : BigDecimal.ONE;
    }

    /** Direction of an account dc value: -1 credit, anything else debit. */
    public static BalanceDcEnum getBalanceDc(int accountDc) {
        return accountDc == -1 ? BalanceDcEnum.CREDIT : BalanceDcEnum.DEBIT;
    }

    /**
     * Ids selected in a multi-select field rows (base data: "fbasedataid"; assistant data rows:
     * "assistvalue"), as a sorted set so its text is stable.
     */
    public static Set<Long> getBaseDataIdSet(List<DynamicObject> rows, String dataType) {
        Set<Long> ids = new java.util.TreeSet<>();
        if (rows == null) {
            return ids;
        }
        String field = AssistDataType.isBaseDataType(dataType) ? "fbasedataid" : "assistvalue";
        for (DynamicObject row : rows) {
            Object v = row.get(field);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            if (v == null) {
                v = row.get(field + "_id");
            }
            if (v != null && !v.toString().isEmpty()) {
                ids.add(Long.valueOf(v.toString()));
            }
        }
        return ids;
    }

    /** The entity of an assist key "<datatype>.<entity or group id>". */
    public static String entityOf(String assistKey) {
        String[] parts = assistKey.split("\\.");
        return AssistDataType.isBaseDataType(parts[0]) && parts.length > 1 ? parts[1] : ASSIST_DETAIL;
    }

    /** Per assist key: id text -> name of the base data / assistant data rows. */
    public static Map<String, Map<String, String>> getBaseDataName(Map<String, Set<Long>> idsByKey) {
        Map<String, Map<String, String>> result = new HashMap<>(8);
        if (idsByKey == null) {
            return result;
        }
        for (Map.Entry<String, Set<Long>> e : idsByKey.entrySet()) {
            Map<String, String> names = result.computeIfAbsent(e.getKey(), k -> new HashMap<>(16));
            if (e.getValue() == null || e.getValue().isEmpty()) {
                continue;
            }
            for (DynamicObject row : QueryServiceHelper.query(entityOf(e.getKey()), "id,name",
                    new QFilter[] {new QFilter("id", "in", new ArrayList<>(e.getValue()))})) {
                names.put(String.valueOf(row.getLong("id")), row.getString("name"));
            }
        }
        return result;
    }

    /**
     * Display names of assist keys: base data keys from bos_entityobject (number -> name),
     * assistant data keys from the group (bos_assistantdatagroup).
     */
    public static Map<String, String> queryAssistEntityName(Set<String> keys) {
        Map<String, String> result = new HashMap<>(8);
        if (keys == null) {
            return result;
        }
        for (String key : keys) {
            String[] parts = key.split("\\.");
            if (parts.length < 2) {
                continue;
            }
            DynamicObject row = AssistDataType.isBaseDataType(parts[0])
                    ? QueryServiceHelper.queryOne("bos_entityobject", "name", new QFilter[] {new QFilter("number", "=", parts[1])})
                    : QueryServiceHelper.queryOne("bos_assistantdatagroup", "name", new QFilter[] {new QFilter("id", "=", Long.valueOf(parts[1]))});
            result.put(key, row == null ? parts[1] : row.getString("name"));
        }
        return result;
    }

    /**
     * Column-wise id sets of a serialized assist table (JSON rows: row 0 the assist keys, later
     * rows master ids in the same order).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Set<Long>> getBizAssistMap(String bizAssistTable) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        if (bizAssistTable == null || bizAssistTable.isEmpty()) {
            return result;
        }
        List<List<Object>> table = (List<List<Object>>) SerializationUtils.fromJsonString(bizAssistTable, List.class);
        if (table == null || table.isEmpty()) {
            return result;
        }
        List<Object> head = table.get(0);
        for (int c = 0; c < head.size(); c++) {
            Set<Long> ids = result.computeIfAbsent(String.valueOf(head.get(c)), k -> new HashSet<>(16));
            for (int r = 1; r < table.size(); r++) {
                List<Object> row = table.get(r);
                if (c < row.size() && row.get(c) != null) {
                    ids.add(Long.valueOf(row.get(c).toString()));
                }
            }
        }
        return result;
    }

    /** Adds every id of source to target (per key), leaving out ignoreValue. */
    public static void mergeAssistMap(Map<String, Set<Long>> source, Map<String, Set<Long>> target, long ignoreValue) {
        if (source == null || target == null) {
            return;
        }
        for (Map.Entry<String, Set<Long>> e : source.entrySet()) {
            Set<Long> ids = target.computeIfAbsent(e.getKey(), k -> new HashSet<>(16));
            if (e.getValue() != null) {
                for (Long id : e.getValue()) {
                    if (id != null && id != ignoreValue) {
                        ids.add(id);
                    }
                }
            }
        }
    }

    /**
     * Flex id -> assist key for the given flex ids (bos_flex_property: id, valuetype,
     * valuesource); unknown flex ids map to themselves.
     */
    public static Map<String, String> getFlexMap(Set<String> dataFlexIds, Set<String> typeFlexIds) {
        Set<Long> ids = new HashSet<>(16);
        for (Set<String> s : java.util.Arrays.asList(dataFlexIds, typeFlexIds)) {
            if (s != null) {
                for (String f : s) {
                    try {
                        ids.add(Long.valueOf(f));
                    } catch (NumberFormatException ignore) {
                        // not an id
                    }
                }
            }
        }
        Map<String, String> result = new HashMap<>(16);
        if (!ids.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bos_flex_property", "id,valuesource,valuesource_number",
                    new QFilter[] {new QFilter("id", "in", new ArrayList<>(ids))})) {
                // a base data source has an entity number; otherwise the source is an assistant data group
                String entity = row.getString("valuesource_number");
                result.put(String.valueOf(row.getLong("id")), entity != null && !entity.isEmpty()
                        ? AssistDataType.makeAssistKey(AssistDataType.BASE_DATA.getValue(), entity)
                        : AssistDataType.makeAssistKey(AssistDataType.ASSIST_DATA.getValue(), row.getString("valuesource")));
            }
        }
        for (Set<String> s : java.util.Arrays.asList(dataFlexIds, typeFlexIds)) {
            if (s != null) {
                for (String f : s) {
                    result.putIfAbsent(f, f);
                }
            }
        }
        return result;
    }

    /** Ids of all rows whose master id is in masterIds (the ids themselves when no masterid). */
    public static Set<Long> getAllByMasterId(String assistKey, Set<Long> masterIds) {
        Set<Long> ids = new HashSet<>(16);
        if (masterIds == null || masterIds.isEmpty()) {
            return ids;
        }
        String entity = assistKey.contains(".") ? entityOf(assistKey) : assistKey;
        if (!containsField(entity, "masterid")) {
            ids.addAll(masterIds);
            return ids;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id",
                new QFilter[] {new QFilter("masterid", "in", new ArrayList<>(masterIds))})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Whether the entity's table has the column. */
    public static boolean containsField(String entity, String field) {
        try {
            Connection conn = DB.getConnection();
            DatabaseMetaData md = conn.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, entity.toLowerCase(), field.toLowerCase())) {
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /** Applies the run's org and app system parameters to the run (zero rows, data set printing, rule MQ). */
    public static void initSysParam(ReconciliationParamModel paramModel, String appNumber) {
        if (paramModel == null) {
            return;
        }
        Long org = paramModel.getOrgIds().isEmpty() ? 0L : paramModel.getOrgIds().iterator().next();
        String showZero = SystemParamHelper.getStringSysParam("frm_show_zero_row", org, appNumber);
        if (showZero != null) {
            paramModel.setShowZeroRow("true".equalsIgnoreCase(showZero) || "1".equals(showZero));
        }
        String print = SystemParamHelper.getStringSysParam("frm_print_dataset", org, appNumber);
        if (print != null) {
            paramModel.setPrintDataSet("true".equalsIgnoreCase(print) || "1".equals(print));
        }
        String mq = SystemParamHelper.getStringSysParam("frm_enable_rule_mq", org, appNumber);
        if (mq != null && ("true".equalsIgnoreCase(mq) || "1".equals(mq))) {
            paramModel.setEnableMq(true);
        }
    }

    /**
     * Expands accounts to their leaf accounts of the account table (children via "parent"):
     * leaf ids go to acctIdSet, their master ids to acctMasterSet.
     */
    public static void getDetailAccountId(Long orgId, Long accountTableId, Long periodId, Set<Long> accountIds,
            Set<Long> acctIdSet, Set<Long> acctMasterSet) {
        initAccountInfo(orgId, accountTableId, periodId, accountIds, acctIdSet, acctMasterSet, null);
    }

    /**
     * As getDetailAccountId, also filling dcMap with each leaf account's direction (1 / -1) keyed by
     * its master id. Only the account versions in force on the period's end date count, as the org
     * may use them.
     */
    public static void initAccountInfo(Long orgId, Long accountTableId, Long periodId, Set<Long> accountIds,
            Set<Long> acctIdSet, Set<Long> acctMasterSet, Map<Long, Integer> dcMap) {
        if (accountIds == null || accountIds.isEmpty()) {
            return;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period");
        QFilter filter = new QFilter("startdate", "<=", period.getDate("enddate"))
                .and(new QFilter("enddate", ">", period.getDate("enddate")));
        if (accountTableId != null && accountTableId != 0L) {
            filter.and(new QFilter("accounttable", "=", accountTableId));
        }
        Map<Long, List<DynamicObject>> children = new HashMap<>(64);
        Map<Long, DynamicObject> byId = new HashMap<>(64);
        for (DynamicObject a : BaseDataServiceHelper.queryBaseData("bd_accountview", orgId,
                filter, "id,masterid,parent,isleaf,dc")) {
            byId.put(a.getLong("id"), a);
            children.computeIfAbsent(a.getLong("parent"), k -> new ArrayList<>()).add(a);
        }
        Deque<Long> todo = new ArrayDeque<>(accountIds);
        Set<Long> seen = new HashSet<>(64);
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            if (id == null || !seen.add(id)) {
                continue;
            }
            List<DynamicObject> kids = children.get(id);
            DynamicObject acct = byId.get(id);
            if (kids == null || kids.isEmpty()) {
                if (acct == null) {
                    continue;
                }
                acctIdSet.add(id);
                long master = acct.getLong("masterid");
                acctMasterSet.add(master == 0L ? id : master);
                if (dcMap != null) {
                    dcMap.put(master == 0L ? id : master, acct.getInt("dc") == -1 ? -1 : 1);
                }
            } else {
                for (DynamicObject k : kids) {
                    todo.add(k.getLong("id"));
                }
            }
        }
    }
}
