/*
 * Runs a business-side plugin, configured by a DAP plugin entry row, to fetch voucher-to-bill
 * relations and turns its result into one DataSet. `queryRelation` puts the accounting org,
 * period, source entity, voucher ids, bill ids and business org ids into a parameter map. It then
 * has `InvokeUtil` build and run the call, and chooses a conversion from the result type that the
 * invoke parameter declares. The voucher-id-type flag is set once, in the constructor, from the
 * referenced GL application record.
 */
package kd.fi.frm.mservice.rpt.invoke;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.util.MapUtil;

/**
 * 业务数据查询服务
 */
public class RptBizDataQueryService {

    private static final Log logger = LogFactory.getLog(RptBizDataQueryService.class);

    private final DynamicObject pluginConfig;
    private final DynamicObject refGlAppConfig;

    /**
     * True only when the referenced config's `vchidtype` equals "2"; it stays false when no
     * referenced config is passed in.
     */
    private boolean isVchIdStr = false;

    public RptBizDataQueryService(DynamicObject pluginConfig, DynamicObject relGlAppConfig) {
        this.pluginConfig = pluginConfig;
        this.refGlAppConfig = relGlAppConfig;
        if (refGlAppConfig != null) {
            String vchidtype = refGlAppConfig.getString("vchidtype");
            if ("2".equals(vchidtype)) {
                isVchIdStr = true;
            }
        }
    }

    public boolean isVchIdStr() {
        return isVchIdStr;
    }

    /**
     * 查询业务凭证对照插件获取对应关系
     */
    public DataSet queryRelation(RelationParam relationParam, Set<Object> vchIds, Set<Long> billIds) {
        Map<String, Object> paramMap = MapUtil.newHashMap();
        paramMap.put("org", relationParam.getAcctOrgId());
        paramMap.put("period", relationParam.getPeriodId());
        paramMap.put("billType", relationParam.getSourceEntity());
        paramMap.put("vchIds", vchIds);
        paramMap.put("billIds", billIds);
        paramMap.put("bizOrgIds", relationParam.getBizOrgIds());


        InvokeParam invokeParam = InvokeUtil.buildInvokeParam(this.pluginConfig, paramMap);

        //结果类型
        ResultTypeEnum resultTypeEnum = invokeParam.getResultTypeEnum();

        //调用业务自定义插件
        Object result = InvokeUtil.invoke(invokeParam);
        // A null plugin result is logged and returned as null, so callers must handle a missing
        // relation set.
        if (result == null) {
            logger.info("Query dap relation, result is null.");
            return null;
        }

        DataSet relationDataSet = null;

        // An ARRAY result is cast to a List of `Object[]` rows in the DAP relation row layout. A
        // `CACHED_DATASET` result is cast to a Set of cached dataset ids, and any other result is
        // cast directly to DataSet.
        if (ResultTypeEnum.ARRAY == resultTypeEnum) {
            RowMeta rowMeta = FRMDataSetModel.getDapRelationRowMeta();
            relationDataSet = listToDataSet((List<?>) result, rowMeta);
        }
        else if (ResultTypeEnum.CACHED_DATASET == resultTypeEnum) {
            relationDataSet = cachedDataSetIdToDataSet((Set<String>) result);
        }
        else {
            relationDataSet = (DataSet) result;
        }

        if (isVchIdStr) {
            logger.info("Query dap relation, vchIdType is String...");
        }

        return relationDataSet;
    }

    /**
     * Each element is cast to `Object[]` and appended in list order, so every row must follow the
     * columns of `rowMeta`; an empty list gives an empty DataSet.
     */
    private DataSet listToDataSet(List<?> dataList, RowMeta rowMeta) {
        DataSetBuilder builder = Algo.create("RptGlDataQueryService.invokeForDataSet")
            .createDataSetBuilder(rowMeta);
        for (Object data : dataList) {
            Object[] row = (Object[])data;
            builder.append(row);
        }
        return builder.build();
    }

    /**
     * Unions the cached datasets, in the set's iteration order, into one DataSet, giving each
     * conversion its own Algo context; an empty set returns null.
     */
    private DataSet cachedDataSetIdToDataSet(Set<String> cachedDataSetIds) {
        DataSet result = null;
        String algoKey = "RptBizDataQueryService.cachedDataSetIdToDataSet";
        for (String cachedDataSetId : cachedDataSetIds) {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cachedDataSetId);
            if (result == null) {
                result = cacheDataSet.toDataSet(Algo.create(algoKey), false);
            }
            else {
                result = result.union(cacheDataSet.toDataSet(Algo.create(algoKey), false));
            }
        }
        return result;
    }

}
