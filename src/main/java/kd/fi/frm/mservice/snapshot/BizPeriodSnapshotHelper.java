/*
 * Bridges reconciliation data and business-period snapshots: turns a passing reconciliation's
 * business DataSet into a snapshot, and a snapshot back into business rows (snapshot closing
 * balance = opening balance now, debit/credit 0) laid out like freshly fetched rule rows so the two
 * can be unioned. Assist values are re-placed by assist key, so a changed assist column layout of
 * the plan entry still lines up.
 */
package kd.fi.frm.mservice.snapshot;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.mservice.FrmServiceFactory;

public class BizPeriodSnapshotHelper {

    public static ISnapshotService getSnapshotService() {
        return FrmServiceFactory.getService(ISnapshotService.class);
    }

    /** plan entry id -> id of the enabled snapshot that opens the period. */
    public static Map<Long, Long> querySnapshotIdMapByPlan(Long orgId, Set<Long> bizOrgIds, Long periodId, Long planId) {
        return getSnapshotService().querySnapshotIdMapByPlan(orgId, bizOrgIds, periodId, planId);
    }

    /** Copies the business rows of dataSet (consumed) into a new, not yet saved snapshot. */
    public static BizPeriodSnapshot convertDataSetToSnapshot(DataSet dataSet, ReconciliationParamModel paramModel,
                                                             BizReconPlanDetailModel planDetailModel) {
        BizPeriodSnapshot snapshot = new BizPeriodSnapshot();
        snapshot.setOrgId(paramModel.getTaskInfo() == null ? null : paramModel.getTaskInfo().getOrgId());
        snapshot.setBizOrgIds(paramModel.getBizOrgIds());
        snapshot.setPeriodId(paramModel.getPeriodId());
        snapshot.setPlanEntryId(planDetailModel.getId());
        snapshot.setAssistIndexMap(planDetailModel.getBizAssistIndexMap());
        for (Row row : dataSet) {
            BizPeriodSnapshot.SnapshotRow r = new BizPeriodSnapshot.SnapshotRow();
            Object currency = row.get("currency");
            r.currency = currency == null ? null : Long.valueOf(currency.toString());
            for (int i = 0; i < 8; i++) {
                Object v = row.get("assist" + (i + 1) + "_app");
                r.assists[i] = v == null ? null : v.toString();
            }
            Object rules = row.get("rules");
            r.rules = rules == null ? null : rules.toString();
            r.openingBalance = decimal(row.get("openingbalance_app"));
            r.debitAmount = decimal(row.get("debitamount_app"));
            r.creditAmount = decimal(row.get("creditamount_app"));
            r.closingBalance = decimal(row.get("closingbalance_app"));
            snapshot.getRows().add(r);
        }
        dataSet.close();
        return snapshot;
    }

    /**
     * Snapshot rows as business rule rows (FRMDataSetModel.getBizRowMeta layout); assistIndexMap is
     * the reading plan entry's assist key -> column index. Null when there is no snapshot.
     */
    public static DataSet buildSnapDataSet(ReconciliationParamModel paramModel, BizPeriodSnapshot snapshot,
                                           Map<String, Integer> assistIndexMap) {
        if (snapshot == null) {
            return null;
        }
        // target column index -> column index in the snapshot
        Map<Integer, Integer> sourceIndex = new HashMap<>();
        for (int i = 1; i <= 8; i++) {
            sourceIndex.put(i, i);
        }
        if (assistIndexMap != null && !snapshot.getAssistIndexMap().isEmpty()) {
            sourceIndex.clear();
            for (Map.Entry<String, Integer> e : assistIndexMap.entrySet()) {
                Integer old = snapshot.getAssistIndexMap().get(e.getKey());
                if (old != null && e.getValue() != null) {
                    sourceIndex.put(e.getValue(), old);
                }
            }
        }
        RowMeta meta = FRMDataSetModel.getBizRowMeta(paramModel.getDataType());
        Field[] fields = meta.getFields();
        DataSetBuilder builder = Algo.create("BizPeriodSnapshotHelper").createDataSetBuilder(meta);
        for (BizPeriodSnapshot.SnapshotRow r : snapshot.getRows()) {
            Object[] values = new Object[fields.length];
            for (int f = 0; f < fields.length; f++) {
                String name = fields[f].getName().toLowerCase();
                Object v = null;
                if ("currency".equals(name)) {
                    v = r.currency;
                } else if (name.matches("assist[1-8]_app")) {
                    Integer src = sourceIndex.get(name.charAt(6) - '0');
                    v = src == null ? null : r.assists[src - 1];
                } else if ("rule".equals(name) || "rules".equals(name)) {
                    v = r.rules;
                } else if ("openingbalance_app".equals(name)) {
                    v = r.closingBalance == null ? BigDecimal.ZERO : r.closingBalance;
                } else if (name.endsWith("amount_app") || "closingbalance_app".equals(name)) {
                    v = BigDecimal.ZERO;
                }
                values[f] = convert(v, fields[f].getDataType());
            }
            builder.append(values);
        }
        return builder.build();
    }

    private static Object convert(Object v, DataType type) {
        if (v == null || type == null) {
            return v;
        }
        String s = v.toString();
        try {
            switch (type) {
                case LongType: return v instanceof Long ? v : Long.valueOf(s);
                case IntegerType: return Integer.valueOf(s);
                case BigDecimalType: return v instanceof BigDecimal ? v : new BigDecimal(s);
                case StringType: return s;
                default: return v;
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }

    private static BigDecimal decimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
