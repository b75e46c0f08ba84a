/*
 * Prepares reconciliation detail rows for display and export. Rows come from cached data sets
 * whose ids sit in the app cache under the task id plus a detail type suffix, or under a batch key
 * in multi-dimensional mode. Those rows are then enriched: the plan detail gives an assist entity
 * key for each index 1 to 8, and assist ids and voucher ids gathered from the rows are resolved to
 * names, with vouchers fetched in chunks when there are many. getExportDataSet drives this
 * sequence and packs each row into the fixed export column layout. initAssistIndexMap must run
 * before initBaseData and getBizAssist, since both read the index map it returns.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.ReconModelCacheHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.DaptrackerService;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;

/**
 * 详情数据格式化
 *
 */
public class DetailDataFormat {

    /**
     * Builds a map from org id to "number name" for both business orgs and accounting orgs of the
     * parameters. The accounting org ids are added into the set returned by getBizOrgIds, then one
     * bos_org query loads them all. The timestamp gives each call its own query key.
     */
    public static Map<Long, String> getAllOrgName(ReconciliationParamModel paramModel) {

        Set<Long> idSet = paramModel.getBizOrgIds();
        idSet.addAll(paramModel.getOrgIds());

        Map<Long, String> orgNameMap = new HashMap<>();
        QFilter idFilter = new QFilter("id", QCP.in, idSet);
        try (DataSet ds = QueryServiceHelper.queryDataSet("DetailDataFormat" + System.currentTimeMillis(), "bos_org", "id,number,name", new QFilter[]{idFilter}, null)) {
            for (Row row : ds) {
                orgNameMap.put(row.getLong("id"), String.format("%s %s", row.getString("number"), row.getString("name")));
            }
        }

        return orgNameMap;
    }

    /**
     * 获取数据
     */
    public static List<Row> getRowByType(String taskId, DetailDataTypeEnum detailDataType) {
        // The cache key is the task id followed by the detail type's value, and each entry value
        // is a cached data set id. All rows of every such set are concatenated. A missing or empty
        // entry yields an empty list.
        List<Row> cacheList = new ArrayList<>(1000);

        Map<String, String> cacheIdMap = AppCacheHelper.getAll(taskId + detailDataType.getValue());
        if (cacheIdMap == null || cacheIdMap.size() == 0) {
            return cacheList;
        }

        for (String cacheId : cacheIdMap.values()) {
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);

            List<Row> tmpRows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
            if (tmpRows != null && tmpRows.size() > 0) {
                cacheList.addAll(tmpRows);
            }
        }

        return cacheList;
    }


    /**
     * Collects cached detail rows of several types for one task and appends field names to
     * fieldNameList as a side effect. The field names come from the row layout of the last cached
     * set read.
     */
    public static List<Row> initCacheRowList(List<String> fieldNameList, String taskId, boolean allRows) {
        RowMeta rowMeta = null;
        List<String> suffixList = new ArrayList<>(3);
        // Equal rows are included only when allRows is set. Types are read in this order, which
        // also decides which rows survive the cut below.
        if (allRows) {
            suffixList.add(DetailDataTypeEnum.EQUAL.getValue());
        }
        suffixList.add(DetailDataTypeEnum.HAND_BILL.getValue());
        suffixList.add(DetailDataTypeEnum.HAND_VCH.getValue());
        suffixList.add(DetailDataTypeEnum.NOT_EQUAL.getValue());


        List<Row> rowList = new ArrayList<>(1000);

        for (String suffix : suffixList) {
            Map<String, String> cacheIdMap = AppCacheHelper.getAll(taskId + suffix);
            if (cacheIdMap == null || cacheIdMap.size() == 0) {
                continue;
            }

            for (String cacheId : cacheIdMap.values()) {
                CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
                rowMeta = cacheDataSet.getRowMeta();
                List<Row> tmpRows = cacheDataSet.getList(0, cacheDataSet.getRowCount());
                if (tmpRows != null && tmpRows.size() > 0) {
                    rowList.addAll(tmpRows);
                }
            }
        }

        if (rowMeta != null) {
            fieldNameList.addAll(Arrays.asList(rowMeta.getFieldNames()));
        }

        // Without allRows the list is cut to the detail limit. With a limit of 500 and 800 rows
        // from the hand bill, hand voucher and not equal caches, only the first 500 in that order
        // are kept. With allRows nothing is cut.
        int detailLimit = RelationDataParam3.getDetailLimit();
        if (!allRows && rowList.size() > detailLimit) {
            rowList = rowList.subList(0, detailLimit);
        }
        return rowList;
    }

    /**
     * Returns a map from assist index (the N in the assistN_app row fields) to an assist entity
     * key. It is empty when the plan has no details or none matches the plan detail id in
     * paramModel. The data rule found through the scheme's reconciliation config is applied to
     * paramModel before the custom service is obtained from it, and that service decides how each
     * business assist entry is written into the map.
     */
    public static Map<Integer, String> initAssistIndexMap(Long recPlanId, ReconciliationParamModel paramModel) {
        //通过核算项目配置获取业务辅度项
        DynamicObject planDynamicObject = QueryServiceHelper.queryOne("frm_reconciliation_scheme","reconciliactionconfig",new QFilter[]{new QFilter("id", QCP.equals,recPlanId)});
        DynamicObject dataRule = ReconciliationUtil.getDataRule(planDynamicObject.getLong("reconciliactionconfig"), null);
        CustomParamUtil.setCustomParam(paramModel, dataRule);
        AbstractCustomParamService customService = CustomParamUtil.getCustomService(paramModel);
        Long planDetailId = paramModel.getPlanDetailId();

        Map<Integer, String> indexAssistMap = new HashMap<>(16);

        BizReconPlanModel planModel = ReconModelCacheHelper.getPlanModel(String.valueOf(recPlanId));
        if (planModel.getDetail() == null) {
            return indexAssistMap;
        }

        BizReconPlanDetailModel detailModel = null;
        for (BizReconPlanDetailModel planDetailModel : planModel.getDetail()) {
            if (planDetailModel.getId().equals(planDetailId)) {
                detailModel = planDetailModel;
                break;
            }
        }

        if (detailModel == null) {
            return indexAssistMap;
        }
        // Only the first org id, in the org set's iteration order, is used to resolve the plan
        // detail's assists, together with currency and book type.
        Long orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
        // planDetailAssist runs before getBizAssistIndexMap is read. The custom service then
        // copies each of that map's entries into indexAssistMap.
        ReconciliationUtil.planDetailAssist(detailModel, orgId,paramModel.getCurrency(), paramModel.getBookTypeId());
        Map<String, Integer> originAssistIndexMap = detailModel.getBizAssistIndexMap();
        originAssistIndexMap.forEach((k, v) -> customService.fillIndexAssistMap(k, v, indexAssistMap));


        return indexAssistMap;

    }

    /**
     * Scans the rows once to gather lookup keys, then fills the caller's maps. baseDataName gets
     * entity key to (id text to name), vchMap gets voucher id to "type billno", and acctMaps gets
     * accounts loaded from cache. Only rows with a non-zero billid contribute assist ids, and only
     * configured indexes 1 to 8 are looked at. An index whose assistN_app field is absent from
     * fieldNameList still gets an empty id set for its entity key.
     */
    public static void initBaseData(List<Row> rowList, List<String> fieldNameList, Map<Integer, String> indexAssistMap, Map<String, Map<String, String>> baseDataName, Map<String, String> vchMap, Map<Object, DynamicObject> acctMaps, boolean isVchIdStr) {
        Set<Long> acctIds = new HashSet<>(6);

        Map<String, Set<Long>> needQueryBaseData = new HashMap<>(10);
        List<String> vchIds = new ArrayList<>(rowList.size());
        for (Row row : rowList) {
            //业务辅助组装
            Long billId = row.getLong("billid");
            if (0 != billId) {
                for (int i = 1; i <= 8; i++) {
                    if (indexAssistMap.get(i) != null) {
                        // 引用基础资料或其他实体
                        Set<Long> assistIdSet = needQueryBaseData.computeIfAbsent(indexAssistMap.get(i), k -> new HashSet<>(20));

                        String assistField = "assist" + i + "_app";
                        if (fieldNameList.contains(assistField)) {
                            Long assistId = row.getLong(assistField);
                            // Null and zero mean no assist value, so they are not queried.
                            if (assistId != null && assistId != 0) {
                                assistIdSet.add(assistId);
                            }
                        }
                    }
                }
            }

            // 凭证id
            String vchId = row.getString("vchid");
            // Voucher ids are kept distinct, and the account is recorded only from the row where a
            // voucher id first appears. An empty value or "0" means the row has no voucher.
            if (StringUtils.isNotEmpty(vchId) && !"0".equals(vchId) && !vchIds.contains(vchId)) {
                vchIds.add(vchId);
                acctIds.add(row.getLong("account"));
            }
        }
        //根据业务辅助类型提取辅助数据的具体值（可以引用任意实体作为辅助，如使用基础资料物料辅助类型，则直接提取物料名称）
        baseDataName.putAll(ReconciliationUtil.getBaseDataName(needQueryBaseData));

        //批量查询凭证
        if (!isVchIdStr) {
            // Voucher ids are parsed as longs only inside this branch, so when the channel stores
            // them as strings the whole voucher lookup is skipped and vchMap stays as given.
            List<Long> vchIdList = vchIds.stream().map(Long::parseLong).collect(Collectors.toList());
            boolean enableAlgox = ConfigurationUtil.getBoolean("prop.fi.ai.recon.algox", false);
            Integer bigdataBatchSize = FaBillParamUtils.getIntegerValue(0L, "frm_bigdata_batch_size");
            // The batch size comes from the frm_bigdata_batch_size parameter and is 100000 when
            // unset. Queries are split only when the distinct voucher ids exceed it: in parallel
            // through AlgoX if prop.fi.ai.recon.algox is true, otherwise as a union of sequential
            // queries. With the default, 100001 ids are split, while exactly 100000 run as one
            // query.
            int batchSize = bigdataBatchSize == null ? 100000 : bigdataBatchSize;
            DataSet dataSet = null;
            if (vchIds.size() > batchSize) {
                if (enableAlgox) { // 多线程
                    dataSet = queryVoucherByAlgox(vchIdList, batchSize);
                } else {
                    dataSet = queryVoucherBySplit(vchIdList, batchSize);
                }
            } else if (vchIdList.size() > 0) {
                dataSet = QueryServiceHelper.queryDataSet("gl_voucher_detail_data_format", "gl_voucher",
                        "id, vouchertype.name type, billno", new QFilter[]{new QFilter("id", QCP.in, vchIdList)}, null);
            }

            // dataSet stays null when there are no voucher ids; closing it releases the chunk
            // queries it unions.
            if (dataSet != null) {
                try {
                    for (Row row : dataSet) {
                        vchMap.put(row.getString("id"), row.getString("type") + " " + row.getString("billno"));
                    }
                } finally {
                    dataSet.close();
                }
            }
        }

        // acctMaps may be null, as the export passes it, and then accounts are not loaded.
        if (acctMaps != null) {
            acctMaps.putAll(BusinessDataServiceHelper.loadFromCache("bd_accountview", new QFilter("id", QCP.in, acctIds).toArray()));
        }
    }

    /**
     * Splits the ids into chunks of billSize, each becoming one ORM input of the same voucher
     * query, and runs them as one AlgoX job whose output is read back as a single data set. For
     * 250000 ids and a size of 100000, the inputs hold 100000, 100000 and 50000 ids.
     */
    private static DataSet queryVoucherByAlgox(List<Long> vchIdList, int billSize) {
        String algoKey = DetailDataFormat.class.getName();
        String entityName = "gl_voucher";
        String selectFields = "id, vouchertype.name type, billno";

        List<Input> inputList = new ArrayList<>();
        OrmInput input;
        while (vchIdList.size() >= billSize) {
            List<Long> tmpBillIdList = new ArrayList<>(billSize);
            tmpBillIdList.addAll(vchIdList.subList(0, billSize));
            input = new OrmInput(algoKey, entityName, selectFields, new QFilter[]{new QFilter("id", QCP.in, tmpBillIdList)});
            inputList.add(input);

            // removeAll returns a new list without the chunk's ids, so the loop works on shrinking
            // copies and leaves the caller's list as it was.
            vchIdList = removeAll(vchIdList, tmpBillIdList);
        }

        if (vchIdList.size() > 0) {
            input = new OrmInput(algoKey, entityName, selectFields, new QFilter[]{new QFilter("id", QCP.in, vchIdList)});
            inputList.add(input);
        }

        JobSession session = AlgoX.createSession(DaptrackerService.class.getName(), "voucher");
        DataSetX dataSetx = session.fromInput(inputList.toArray(new Input[0]));
        DataSetOutput resultSet = new DataSetOutput(dataSetx.getRowMeta());
        dataSetx.output(resultSet);
        // The job timeout is the configured prop.fi.ai.thread.timeoutsecs, but never below 180
        // seconds.
        int timeoutTime = Math.max(180, ConfigurationUtil.getInteger("prop.fi.ai.thread.timeoutsecs", 180));
        // The output is read only after commit returns.
        session.commit(timeoutTime, TimeUnit.SECONDS);
        return session.readDataSet(resultSet.getId());
    }

    /**
     * Uses the same chunking as the AlgoX path, but runs each chunk query in turn and unions the
     * data sets. Returns null for an empty id list.
     */
    private static DataSet queryVoucherBySplit(List<Long> vchIdList, int billSize) {
        DataSet result = null;
        QFilter qFilter;
        while (vchIdList.size() >= billSize) {
            List<Long> tmpBillIdList = new ArrayList<>(billSize);
            tmpBillIdList.addAll(vchIdList.subList(0, billSize));
            qFilter = new QFilter("id", QCP.in, tmpBillIdList);
            DataSet dataSet = QueryServiceHelper.queryDataSet("gl_voucher_detail_data_format", "gl_voucher",
                    "id, vouchertype.name type, billno", new QFilter[]{qFilter}, null);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
            vchIdList = removeAll(vchIdList, tmpBillIdList);
        }
        if (vchIdList.size() > 0) {
            qFilter = new QFilter("id", QCP.in, vchIdList);
            DataSet dataSet = QueryServiceHelper.queryDataSet("gl_voucher_detail_data_format", "gl_voucher",
                    "id, vouchertype.name type, billno", new QFilter[]{qFilter}, null);
            if (result == null) {
                result = dataSet;
            } else {
                result = result.union(dataSet);
            }
        }
        return result;
    }

    /**
     * Returns a new linked list holding, in order, the elements of data that are not in beDelete.
     * Every occurrence of a deleted value is dropped, and neither argument is modified. The hash
     * set makes each membership test constant time.
     */
    public static List<Long> removeAll(List<Long> data, List<Long> beDelete) {
        LinkedList<Long> linkedList = new LinkedList<>(data);
        HashSet<Long> hashSet = new HashSet<>(beDelete);
        linkedList.removeIf(hashSet::contains);
        return linkedList;
    }

    /**
     * Formats the business assists of one row as "prefix:name" pairs, each ending in a semicolon,
     * for every configured index 1 to 8. An entity key has the form type.id. For base data types
     * the prefix is the entity's display name; otherwise the id names an assistant data group
     * whose name is kept in ThreadCache under that id. A zero or missing assist value leaves the
     * name empty: indexes 1 and 3 configured, with only index 1 valued, give "P1:n1;P3:".
     */
    public static String getBizAssist(Map<Integer, String> indexAssitMap, Map<String, Map<String, String>> baseDataName, Row item) {
        StringBuilder appAssistName = new StringBuilder();
        for (int j = 1; j <= 8; j++) {
            String entityKey = indexAssitMap.get(j);
            if (StringUtils.isEmpty(entityKey)) {
                continue;
            }
            String[] entitySplit = entityKey.split("\\.");
            String assistPrefix = "";
            if (AssistDataType.isBaseDataType(entitySplit[0])) {
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entitySplit[1]);
                assistPrefix = dataEntityType.getDisplayName().getLocaleValue();
            } else {
                DynamicObject assistDataGroup = ThreadCache.get(entitySplit[1],
                        () -> BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(entitySplit[1]), "bos_assistantdatagroup", "name"));
                if (assistDataGroup != null) {
                    assistPrefix = assistDataGroup.getString("name");
                }
            }

            Map<String, String> assistId2NameMap = baseDataName.get(entityKey);
            Long appAssistVal = item.getLong("assist" + j + "_app");
            appAssistName.append(assistPrefix).append(":");
            if (appAssistVal != null && appAssistVal != 0) {
                appAssistName.append(assistId2NameMap.get(String.valueOf(appAssistVal)));
            }
            appAssistName.append(";");
        }
        // 去掉末尾的分隔符
        if (appAssistName.lastIndexOf(";") > -1) {
            // Every pair ends in a semicolon, so the last character is always the separator here.
            // With no configured index the text stays empty and nothing is removed.
            appAssistName.deleteCharAt(appAssistName.length() - 1);
        }
        return appAssistName.toString();
    }

    /**
     * Builds the export data set for a task, or returns null when no detail rows are found. Each
     * detail row becomes one row in the export layout. Columns 0 and 1 are filled when billentity
     * is set, bill columns 2 to 5 when billid is non-zero, and voucher columns 6 to 8 when vchid
     * is neither empty nor "0". Amounts, difference and pid in columns 9 to 12 are always copied.
     */
    public static DataSet getExportDataSet(boolean enableMore, String taskId, String batchNo, Long recPlanId,
                                           ReconciliationParamModel paramModel, boolean showAll) {
        List<String> fieldNameList = new ArrayList<>(16);

        List<Row> diffList = getDiffList(enableMore, fieldNameList, batchNo, taskId, showAll);
        if (CollectionUtils.isEmpty(diffList)) {
            return null;
        }

        // 渠道配置--关联多维度分录ID类型
        DynamicObject bizAppConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(paramModel.getAppIds().toArray(new String[0])[0]);
        // Only the first app id's configuration is consulted. A vchidtype of "2" makes the voucher
        // column show rptvchno instead of a looked-up voucher number.
        boolean isVchIdStr = bizAppConfig != null && "2".equals(bizAppConfig.getString("vchidtype"));
        Map<Integer, String> indexAssitMap = DetailDataFormat.initAssistIndexMap(recPlanId, paramModel);
        Map<String, Map<String, String>> baseDataName = new HashMap<>(5);
        Map<String, String> vchMap = new HashMap<>(1000);
        // A null acctMaps skips loading accounts, so column 6 holds the raw account id.
        DetailDataFormat.initBaseData(diffList, fieldNameList, indexAssitMap, baseDataName, vchMap, null, isVchIdStr);
        Algo algo = Algo.create("DetailDataFormat");
        DataSetBuilder builder = algo.createDataSetBuilder(FRMDataSetModel.getDetailExportRowMeta());
        for (int i = 0; i < diffList.size(); i++) {
            Object[] objects = new Object[FRMDataSetModel.EXPORT_FIELD.length];
            Arrays.fill(objects, null);

            Row item = diffList.get(i);
            // 单据实体
            Long billId = item.getLong("billid");
            // A billid of 0 marks a row without a bill.
            boolean hasBill = billId != 0;
            // 凭证Id
            String vchId = item.getString("vchid");
            boolean hasVch = StringUtils.isNotEmpty(vchId) && !"0".equals(vchId);

            // 2.单据填充
            String billEntity = item.getString("billentity");
            if (StringUtils.isNotEmpty(billEntity)) {
                // 单据主体
                objects[0] = item.getString("billorg");
                objects[1] = MetadataServiceHelper.getDataEntityType(billEntity).getDisplayName().getLocaleValue();
            }
            if (hasBill) {
                // 单据编号
                objects[2] = item.getString("billno");
                // 业务核算项目
                objects[3] = getBizAssist(indexAssitMap, baseDataName, item);
                // 单据本位金额
                objects[4] = item.getBigDecimal("billamount");
                // 方向
                objects[5] = item.getString("bizdc");
            }

            // 3.凭证填充
            if (hasVch) {
                // 科目
                objects[6] = item.getLong("account");
                // 凭证字号
                if (isVchIdStr) {
                    // 关联多维度分录ID
                    objects[7] = item.getString("rptvchno");
                } else {
                    // A voucher id the query did not return leaves this column null.
                    objects[7] = vchMap.get(vchId);
                }
                // 方向
                objects[8] = item.getInteger("vchdc");
            }
            // 4.金额
            objects[9] = item.getBigDecimal("bizamt");
            objects[10] = item.getBigDecimal("glamt");
            objects[11] = item.getBigDecimal("diff");
            objects[12] = item.getLong("pid");

            // Rows with nodesize over 1 are one-to-many data. A row with a bill gets 0 in column
            // 10, and a row with a voucher gets 0 in column 4; a row with both gets both zeroed.
            // For example, a row with billid set, no voucher and nodesize 3 keeps billamount but
            // shows 0 for glamt.
            Integer nodeSize = item.getInteger("nodesize");
            // 一对多数据
            if (hasBill && nodeSize != null && nodeSize > 1) {
                // 总账金额置零
                objects[10] = BigDecimal.ZERO;
            }
            if (hasVch && nodeSize != null && nodeSize > 1) {
                objects[4] = BigDecimal.ZERO;
            }

            builder.append(objects);
        }
        return builder.build();
    }

    /**
     * Reads rows for the export in one of two ways. With dapMulEnable, a single cached set is
     * located through the task cache under batchNo plus ".detail.row", and its field names are
     * appended to fieldNameList only when it has rows. Otherwise the per-type caches are read,
     * with showAll deciding whether equal rows are included and the detail limit skipped.
     */
    public static List<Row> getDiffList(boolean dapMulEnable, List<String> fieldNameList, String batchNo, String taskId, boolean showAll) {
        List<Row> diffList = new ArrayList<>(1);
        if (dapMulEnable) {
            String cacheId = AppCacheHelper.getTaskCache(batchNo + ".detail.row", taskId);
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            if (cacheDataSet.getRowCount() > 0) {
                diffList = cacheDataSet.getList(0, cacheDataSet.getRowCount());
                fieldNameList.addAll(Arrays.asList(cacheDataSet.getRowMeta().getFieldNames()));
            }
        } else {
            diffList = DetailDataFormat.initCacheRowList(fieldNameList, taskId, showAll);
        }
        return diffList;
    }
}
