/*
 * In-process cache of built reconciliation plan models, keyed by plan id, kept as JSON so every
 * reader gets its own copy. A plan not yet cached is built from frm_reconciliation_scheme: the
 * account tab (modularentryentity) gives Acct details, the account+assist tab (assistentry)
 * Asstact details and the assist tab (basedataentry) Assist details. Multi-value columns hold
 * comma-separated ids; the assist columns hold flex property ids, whose assist keys number the
 * ledger slots from 0 and the business slots (bizassist, by default the ledger's) from 1. The assist
 * tabs' assistmapping columns hold JSON ledger flex id -> assist mapping id; the account tab's
 * assistfilterinfo_tag holds a group filter as JSON rows of assist key -> ids.
 */
package kd.fi.frm.common.cache.frm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;
import kd.fi.frm.common.util.ReconciliationUtil;

public class ReconModelCacheHelper {
    private static final Map<String, String> PLANS = new ConcurrentHashMap<>();

    public static void putPlanModel(String planId, BizReconPlanModel model) {
        PLANS.put(planId, SerializationUtils.toJsonString(model));
    }

    /** The cached plan model, built from the stored plan on first use; null when there is no such plan. */
    public static BizReconPlanModel getPlanModel(String planId) {
        String json = PLANS.get(planId);
        if (json == null) {
            BizReconPlanModel model = buildPlanModel(planId);
            if (model == null) {
                return null;
            }
            putPlanModel(planId, model);
            json = PLANS.get(planId);
        }
        return SerializationUtils.fromJsonString(json, BizReconPlanModel.class);
    }

    private static BizReconPlanModel buildPlanModel(String planId) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(planId), ReconciliationUtil.PLAN_ENTITY);
        if (plan == null) {
            return null;
        }
        BizReconPlanModel model = new BizReconPlanModel();
        model.setId(plan.getLong("id"));
        model.setOrgId(plan.getLong("org"));
        model.setAppId(plan.getString("bizapp"));
        model.setAccoutTableId(plan.getLong("accounttable"));
        model.setRuleId(plan.getLong("reconciliactionconfig"));
        model.setReconAmountType(amountType(plan.getString("reconamounttype")));
        model.setBalanceBasis(amountType(plan.getString("balancebasis")));
        model.setCloseParam(plan.getBoolean("closeparam"));
        addDetails(model, plan, "modularentryentity", "", AssistTypeEnum.Acct, null);
        addDetails(model, plan, "assistentry", "1", AssistTypeEnum.Asstact, "assisttype");
        addDetails(model, plan, "basedataentry", "2", AssistTypeEnum.Assist, "basedatatype");
        return model;
    }

    private static void addDetails(BizReconPlanModel model, DynamicObject plan, String entry, String suffix,
            AssistTypeEnum type, String assistField) {
        for (DynamicObject row : plan.getDynamicObjectCollection(entry)) {
            if (!row.getBoolean("enable" + suffix)) {
                continue;
            }
            BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
            detail.setId(row.getLong("id"));
            detail.setAssistType(type);
            detail.setAmountTypeList(new ArrayList<>(ReconciliationUtil.parseIds(row.getString("amounttype" + suffix))));
            detail.setAccountIds(ReconciliationUtil.parseIds(row.getString("account" + suffix)));
            detail.setHasAccount(!detail.getAccountIds().isEmpty());
            detail.setCurrencyIds(ReconciliationUtil.parseIds(row.getString("currency")));
            BalanceDcEnum balanceDc = BalanceDcEnum.getEnum(row.getString("balancedc1"));
            detail.setBalanceDc(balanceDc);
            detail.setDc(ReconciliationUtil.getBalanceDc(balanceDc));
            detail.setBalanceBasis(model.getBalanceBasis());
            detail.setCloseParam(row.getBoolean("closeparam" + suffix));
            detail.setIgnoreEmpty(row.getBoolean("ignoreempty"));
            if (assistField != null) {
                String tab = "1".equals(suffix) ? "" : suffix;
                List<String> flexIds = flexIds(row.getString(assistField));
                // the business assists compared (bizassist), by default the ledger's own
                List<String> bizFlexIds = flexIds(row.getString("bizassist" + tab));
                if (bizFlexIds.isEmpty()) {
                    bizFlexIds = flexIds;
                }
                Map<String, String> keys = ReconciliationUtil.getFlexMap(new HashSet<>(flexIds), new HashSet<>(bizFlexIds));
                for (int i = 0; i < flexIds.size(); i++) {
                    String key = keys.get(flexIds.get(i));
                    detail.getAssistFlexIdList().add(flexIds.get(i));
                    detail.getAssistAcctTypeList().add(key);
                    detail.getGlAssistIndexMap().put(key, i);
                    MulassistConfigModel cond = new MulassistConfigModel();
                    cond.setAssistId(flexIds.get(i));
                    detail.getAsstTypeCondList().add(cond);
                }
                for (int i = 0; i < bizFlexIds.size(); i++) {
                    detail.getBizAssistIndexMap().put(keys.get(bizFlexIds.get(i)), i + 1);
                }
                // ledger flex id -> assist mapping (frm_assistmapping) of that ledger assist
                String mapping = row.getString("assistmapping" + tab);
                if (mapping != null && !mapping.isEmpty()) {
                    Map<?, ?> json = SerializationUtils.fromJsonString(mapping, Map.class);
                    json.forEach((k, v) -> detail.getAssistDataMapping().put(keys.get(k.toString()), Long.valueOf(v.toString())));
                }
                String range = row.getString("assistrange");
                if (range != null && !range.isEmpty()) {
                    Map<?, ?> json = SerializationUtils.fromJsonString(range, Map.class);
                    json.forEach((k, v) -> detail.getAssistValueRange().put(k.toString(), ReconciliationUtil.parseIds(v.toString())));
                }
            }
            // account tab: a group filter, rows of assist key -> ids that business documents must match together
            String groupFilter = assistField == null ? row.getString("assistfilterinfo_tag") : null;
            if (groupFilter != null && !groupFilter.isEmpty()) {
                detail.setGroupAssistFilter(true);
                for (Object filterRow : SerializationUtils.fromJsonString(groupFilter, List.class)) {
                    Map<String, String> filter = new HashMap<>(4);
                    ((Map<?, ?>) filterRow).forEach((k, v) -> filter.put(k.toString(),
                            new QFilter("id", "in", ReconciliationUtil.parseIds(v.toString())).toSerializedString()));
                    detail.getBizFilterAssistMapList().add(filter);
                }
            }
            model.getDetail().add(detail);
        }
    }

    private static ReconAmountTypeEnum amountType(String value) {
        for (ReconAmountTypeEnum e : ReconAmountTypeEnum.values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return ReconAmountTypeEnum.DEBIT_CREDIT_CLOSE;
    }

    /** The flex property ids of a multi-select assist column, in stored order. */
    private static List<String> flexIds(String text) {
        List<String> ids = new ArrayList<>();
        for (Long id : ReconciliationUtil.parseIds(text)) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }
}
