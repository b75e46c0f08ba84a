/*
 * Queries the business documents one data-fetch rule names (entity key, dimension properties,
 * period/date field, amount) and turns them into the business-side rows of the reconciliation:
 * currency, eight assist slots, rule id and the amount placed in the column the rule type feeds
 * (Init/PeriodStart -> opening, Debit, Credit, Close). The rows are cached; BizDataResult carries
 * the cache id, row count, bill ids and the base-data ids per assist key that callers convert to master ids.
 * Detail runs also get each bill's number, org and entity key.
 */
package kd.fi.frm.mservice.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;

public class BizDataService {

    /** Dim prop key of the amount formula (the rule entry's amount_tag); "amount" when unset. */
    private static final String AMOUNT_KEY = "amount";
    private static final String CURRENCY_KEY = "currency";
    private static final String ORG_KEY = "org";

    private final BizDataParam param;
    private final ReconciliationParamModel paramModel;
    private AbstractCustomParamService customParamService;
    private Map<String, Object> shardingInfo;
    private DataSet assistGroupFilter;
    private DataSet bizDataSet;
    private BizDataResult dataResult;

    public BizDataService(BizDataParam param, ReconciliationParamModel paramModel) {
        this.param = param;
        this.paramModel = paramModel;
    }

    public void setCustomParamService(AbstractCustomParamService customParamService) {
        this.customParamService = customParamService;
    }

    public void setShardingInfo(Map<String, Object> shardingInfo) {
        this.shardingInfo = shardingInfo;
    }

    /**
     * Only rows whose assist values appear together in one row of this set are kept (its columns
     * f<key>_id, key with dots as underscores, hold the ids of each business assist key).
     */
    public void registerFilterByAssistGroup(DataSet assistGroupDataSet) {
        this.assistGroupFilter = assistGroupDataSet;
    }

    public Long getRuleId() {
        BizDataSourceConfig cfg = param.getSourceConfig();
        return cfg == null || cfg.getRuleEntryId() == null ? 0L : cfg.getRuleEntryId();
    }

    public boolean hasResult() {
        return dataResult != null && dataResult.getDataSize() > 0;
    }

    public BizDataResult getDataResult() {
        return dataResult == null ? new BizDataResult() : dataResult;
    }

    public DataSet getBizDataSet() {
        return bizDataSet;
    }

    /** Builds the query from the rule, runs it and caches the shaped rows. */
    public void execute() {
        dataResult = new BizDataResult();
        dataResult.setNeedQueryBasedata(new HashMap<>(8));
        if (!param.isNeedQueryBiz()) {
            return;
        }
        BizDataSourceConfig cfg = param.getSourceConfig();
        String entity = param.getEntityKey() != null ? param.getEntityKey() : cfg.getEntityKey();
        Map<String, String> dimProps = cfg.getDimPropMap() == null ? new HashMap<>() : cfg.getDimPropMap();
        Map<String, Integer> indexMap = param.getAssistIndexMap() == null ? new HashMap<>() : param.getAssistIndexMap();

        String amountProp = dimProps.getOrDefault(AMOUNT_KEY, AMOUNT_KEY);
        String currencyProp = dimProps.getOrDefault(CURRENCY_KEY, CURRENCY_KEY);
        StringBuilder sel = new StringBuilder("id billid,").append(currencyProp).append(" currency,")
                .append(amountProp).append(" billamount");
        boolean detail = param.getDataType() == DataTypeEnum.Detail;
        if (detail) {
            sel.append(",billno,").append(dimProps.getOrDefault(ORG_KEY, ORG_KEY)).append(" billorg");
        }
        for (Map.Entry<String, Integer> e : indexMap.entrySet()) {
            String prop = dimProps.get(e.getKey());
            if (prop != null) {
                sel.append(',').append(prop).append(" assist").append(e.getValue()).append("_app");
            }
        }
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), entity, sel.toString(),
                buildFilters(cfg, dimProps).toArray(new QFilter[0]), null);

        String amountCol = amountColumn(cfg.getType());
        List<String> fields = new ArrayList<>();
        fields.add("billid");
        fields.add("billamount");
        fields.add("currency");
        Set<String> present = new HashSet<>();
        for (String f : ds.getRowMeta().getFieldNames()) {
            present.add(f.toLowerCase());
        }
        for (int i = 1; i <= 8; i++) {
            String c = "assist" + i + "_app";
            fields.add(present.contains(c) ? c : "0L " + c);
        }
        fields.add("'" + getRuleId() + "' rule");
        for (String c : new String[]{"openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app"}) {
            fields.add((c.equals(amountCol) ? "billamount " : "0 ") + c);
        }
        int dc = cfg.getType() == BizDataTypeEnum.Credit ? -1 : 1;
        fields.add(dc + " bizdc");
        if (detail) {
            fields.add("billno");
            fields.add("billorg");
            fields.add("'" + entity + "' billentity");
        }
        ds = ds.select(fields.toArray(new String[0]));
        if (assistGroupFilter != null) {
            String[] left = ds.getRowMeta().getFieldNames();
            JoinDataSet join = ds.join(assistGroupFilter.copy());
            boolean joined = false;
            for (Map.Entry<String, Integer> e : indexMap.entrySet()) {
                String groupCol = "f" + e.getKey().replace(".", "_") + "_id";
                if (assistGroupFilter.getRowMeta().getFieldIndex(groupCol) >= 0) {
                    join = join.on("assist" + e.getValue() + "_app", groupCol);
                    joined = true;
                }
            }
            ds = joined ? join.select(left).finish() : ds;
        }

        // Collect base-data ids per assist key (for master-id conversion) and the row count.
        Map<String, Set<Long>> needQuery = dataResult.getNeedQueryBasedata();
        int count = 0;
        for (Row row : ds.copy()) {
            count++;
            dataResult.getBillIdBitSet().set(row.getLong("billid"));
            for (Map.Entry<String, Integer> e : indexMap.entrySet()) {
                Object v = row.get("assist" + e.getValue() + "_app");
                Set<Long> ids = needQuery.computeIfAbsent(e.getKey(), k -> new HashSet<>());
                try {
                    if (v != null) {
                        ids.add(Long.valueOf(v.toString()));
                    }
                } catch (NumberFormatException ignore) {
                    // text assist values need no id conversion
                }
            }
        }
        dataResult.setDataSize(count);
        this.bizDataSet = ds;
        if (count > 0) {
            String[] bizCols = {"currency", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app",
                    "assist6_app", "assist7_app", "assist8_app", "rule", "openingbalance_app", "debitamount_app",
                    "creditamount_app", "closingbalance_app"};
            dataResult.setResultCacheId(ds.copy().select(bizCols).cache(new kd.bos.algo.CacheHint()).getCacheId());
        }
    }

    private String amountColumn(BizDataTypeEnum type) {
        if (type == BizDataTypeEnum.Debit) {
            return "debitamount_app";
        } else if (type == BizDataTypeEnum.Credit) {
            return "creditamount_app";
        } else if (type == BizDataTypeEnum.Close) {
            return "closingbalance_app";
        }
        return "openingbalance_app";
    }

    /**
     * Org, period, currency and assist id filters: the request's assist ids (assIdSetMapList) and
     * the plan detail's business assist filters (bizAssistIdSetMapList).
     */
    private List<QFilter> buildFilters(BizDataSourceConfig cfg, Map<String, String> dimProps) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getAcctOrgID() != null) {
            filters.add(new QFilter(dimProps.getOrDefault(ORG_KEY, ORG_KEY), QCP.equals, param.getAcctOrgID()));
        }
        if (cfg.getPeriodField() != null && !cfg.getPeriodField().isEmpty() && paramModel.getPeriodId() != null) {
            filters.add(new QFilter(cfg.getPeriodField(), QCP.equals, paramModel.getPeriodId()));
        }
        if (paramModel.isLocalCurrency() == false && paramModel.getCurrency() != null) {
            filters.add(new QFilter(dimProps.getOrDefault(CURRENCY_KEY, CURRENCY_KEY), QCP.equals, paramModel.getCurrency()));
        }
        for (List<Map<String, Set<Long>>> assMaps : Arrays.asList(param.getAssIdSetMapList(), param.getBizAssistIdSetMapList())) {
            QFilter anyOf = assistFilter(assMaps, dimProps);
            if (anyOf != null) {
                filters.add(anyOf);
            }
        }
        return filters;
    }

    /**
     * A row must meet one of the id set maps (each with all its keys); null when the list is
     * empty or one of its maps restricts nothing.
     */
    private QFilter assistFilter(List<Map<String, Set<Long>>> assMaps, Map<String, String> dimProps) {
        if (assMaps == null) {
            return null;
        }
        QFilter anyOf = null;
        for (Map<String, Set<Long>> m : assMaps) {
            QFilter all = null;
            for (Map.Entry<String, Set<Long>> e : m.entrySet()) {
                String prop = dimProps.get(e.getKey());
                if (prop != null && e.getValue() != null && !e.getValue().isEmpty()) {
                    QFilter in = new QFilter(prop, QCP.in, e.getValue());
                    all = all == null ? in : all.and(in);
                }
            }
            if (all == null) {
                return null;
            }
            anyOf = anyOf == null ? all : anyOf.or(all);
        }
        return anyOf;
    }
}
