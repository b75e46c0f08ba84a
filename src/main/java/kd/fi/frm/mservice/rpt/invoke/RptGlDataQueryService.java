/*
 * Ledger amounts from an app's own GL report plug-in (the app references a GL config whose
 * enabled GL_BALANCE plug-in entry is invoked with org, book type, period, accounts and currencies).
 */
package kd.fi.frm.mservice.rpt.invoke;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.algo.RowMeta;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.mservice.rpt.RptApplyType;

/**
 * Finds the enabled GL_BALANCE plug-in entry of the referenced GL config and fills a parameter map
 * from the GL data param. It then calls the plug-in through InvokeUtil and turns the result into a
 * DataSet according to the entry's declared result type. When there is no plug-in or no result, it
 * returns an empty DataSet with the same row layout, so callers always receive a DataSet.
 */
public class RptGlDataQueryService {

    private final DynamicObject refGlAppConfig;
    private final BaseGlDataParam param;

    public RptGlDataQueryService(DynamicObject refGlAppConfig, BaseGlDataParam param) {
        this.refGlAppConfig = refGlAppConfig;
        this.param = param;
    }

    public DataSet execute() {
        // Account-type and untyped queries use the account row layout; all others use the assist
        // layout. This meta shapes both the empty result and the ARRAY result.
        RowMeta meta = param.getType() == AssistTypeEnum.Acct || param.getType() == null
                ? FRMDataSetModel.getGLAcctRowMeta() : FRMDataSetModel.getGLRowMeta();
        DynamicObject plugin = null;
        for (DynamicObject row : refGlAppConfig.getDynamicObjectCollection("pluginentry")) {
            if (!row.getBoolean("plugindisable")
                    && RptApplyType.GL_BALANCE == RptApplyType.fromVal(row.getString("applytype"))) {
                // There is no break, so when several entries qualify, the last enabled GL_BALANCE
                // row in the collection is the one used.
                plugin = row;
            }
        }
        if (plugin == null) {
            return Algo.create(getClass().getName()).createDataSetBuilder(meta).build();
        }
        Map<String, Object> map = new HashMap<>(8);
        map.put("org", param.getAcctOrgID());
        map.put("bookType", param.getAcctBookTypeID());
        map.put("period", param.getPeriodid());
        map.put("accountTable", param.getAccountTableID());
        map.put("currency", param.getCurrencyId());
        map.put("init", param.isInit());
        map.put("localCurrency", param.isLocalCurrency());
        map.put("assistIndexMap", param.getAssistIndexMap());
        // Only GLDataParam carries currency ids. Any other param reaches the cast in the else
        // branch, so param must be a GLDataParam or a GLDataParam2.
        if (param instanceof GLDataParam) {
            map.put("accountIds", ((GLDataParam) param).getAccountConfig().getAccountIds());
            map.put("currencyIds", ((GLDataParam) param).getCurrencyIds());
        } else {
            map.put("accountIds", ((GLDataParam2) param).getAccountConfig().getAccountIds());
        }
        InvokeParam ip = InvokeUtil.buildInvokeParam(plugin, map);
        Object result = InvokeUtil.invoke(ip);
        // Each list element must be an Object[] in the meta's column order. A null result builds
        // an empty DataSet even when the declared type is not ARRAY.
        if (result == null || ip.getResultTypeEnum() == ResultTypeEnum.ARRAY) {
            DataSetBuilder b = Algo.create(getClass().getName()).createDataSetBuilder(meta);
            if (result != null) {
                for (Object o : (List<?>) result) {
                    b.append((Object[]) o);
                }
            }
            return b.build();
        }
        if (ip.getResultTypeEnum() == ResultTypeEnum.CACHED_DATASET) {
            DataSet ds = null;
            // The result must be a set of cache ids. Each cached set is loaded and unioned in
            // iteration order: with two ids the result is first.union(second). An empty set yields
            // an empty DataSet of meta.
            for (String id : (Set<String>) result) {
                DataSet one = Algo.getCacheDataSet(id).toDataSet(Algo.create(getClass().getName()), false);
                ds = ds == null ? one : ds.union(one);
            }
            return ds == null ? Algo.create(getClass().getName()).createDataSetBuilder(meta).build() : ds;
        }
        // The DATASET case, which also covers any unrecognised resulttype because
        // ResultTypeEnum.fromVal falls back to DATASET, returns the plug-in's DataSet as it is.
        return (DataSet) result;
    }
}
