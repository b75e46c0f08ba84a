/*
 * Reads bill-to-voucher relations from the DAP tracker (ai_daptracker: sourcebillid,
 * sourcebilltype, voucherid, org, period, reverse). Relation data sets have the columns
 * sourcebillid, sourcebilltype, voucherid and entity (the source bill type again).
 */
package kd.fi.frm.common.relation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.util.MapUtil;

public class RelationServiceAdaptor {

    private static final String FIELDS = "sourcebillid,sourcebilltype,voucherid,sourcebilltype entity";

    /**
     * Relations of the given bills of the param's source entity, org and period; restricted to
     * the given voucher ids when there are any.
     */
    public static DataSet getRelation(RelationParam param, FrmLogger logger, LongBitSet billIds, Set<?> vchIds) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("sourcebilltype", "=", param.getSourceEntity()));
        filters.add(new QFilter("sourcebillid", "in", new ArrayList<>(MapUtil.bitSetMap2Set(billIds))));
        if (param.getAcctOrgId() != null) {
            filters.add(new QFilter("org", "=", param.getAcctOrgId()));
        }
        if (param.getPeriodId() != null) {
            filters.add(new QFilter("period", "=", param.getPeriodId()));
        }
        if (vchIds != null && !vchIds.isEmpty()) {
            filters.add(new QFilter("voucherid", "in", new ArrayList<>(vchIds)));
        }
        DataSet ds = QueryServiceHelper.queryDataSet(RelationServiceAdaptor.class.getName(), DaptrackerService.ENTITY,
                FIELDS, filters.toArray(new QFilter[0]), null);
        if (logger != null) {
            logger.log("relation of " + param.getSourceEntity() + ", bills: " + (billIds == null ? 0 : billIds.cardinality()));
        }
        return ds;
    }

    /**
     * Ids of the vouchers matching the voucher filters (gl_voucher, entry paths allowed) that a
     * downstream relation already retrieved (tracker rows flagged reverse).
     */
    public static Set<Long> getReverRelation(FrmLogger logger, List<QFilter> vchFilters) {
        Set<Long> result = new HashSet<>(16);
        Set<Long> vchIds = new HashSet<>(64);
        for (DynamicObject row : QueryServiceHelper.query("gl_voucher", "id", vchFilters.toArray(new QFilter[0]))) {
            vchIds.add(row.getLong("id"));
        }
        if (vchIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(DaptrackerService.ENTITY, "voucherid", new QFilter[] {
                new QFilter("voucherid", "in", new ArrayList<>(vchIds)), new QFilter("reverse", "=", Boolean.TRUE)})) {
            result.add(row.getLong("voucherid"));
        }
        if (logger != null) {
            logger.log("reverse relation vouchers: " + result.size());
        }
        return result;
    }

    /** Cost accounting (cal_*) entities, whose relations are handled apart. */
    public static boolean isCAS(String entityKey) {
        return entityKey != null && entityKey.startsWith("cal_");
    }
}
