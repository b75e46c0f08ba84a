/*
 * Base for detail-level reconciliation services. It prepares the shared state that subclasses read
 * when they fetch and match bill and voucher rows. prepare() must run first. It loads the plan,
 * data rule and detail model through getDataRule, which builds the filtered ruleParams,
 * billTypeGroup and any sharding info. Only after that does getAllLeafAccts fill acctIdSet,
 * because it reads planModel and detailModel. prepare() then caches app numbers, merges business
 * assist filters into the request's assist map, and records the plan on the task. buildParam
 * copies the request into paramModel. genLeftDataSet and genRightDataSet attach a groupIdx column
 * to the bill and voucher data sets.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.AssistMappingUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.impl.AbstractReconciliationService;
import kd.fi.frm.mservice.impl.BizShardingHelper;
import kd.fi.frm.mservice.impl.ReconServiceHelper;
import kd.fi.frm.mservice.model.BizShardingCfg;

public abstract class AbstractReconDetailService extends AbstractReconciliationService {

    private static final Log logger = LogFactory.getLog(AbstractReconDetailService.class);

    /**
     * Static pools of four fixed threads each, shared by every instance of every subclass in the
     * process.
     */
    public static final ThreadPool BIZ_ASSIST_ID_THREAD_POOL =
            ThreadPools.newFixedThreadPool("frm-selectassistidfrombizobj", 4);

    public static final ThreadPool BIZ_ASSIST_INFO_THREAD_POOL =
            ThreadPools.newFixedThreadPool("frm-selectassistinfo", 4);

    /**
     * Request values for the detail query; they must be set before prepare() runs, since every
     * step reads them.
     */
    protected RelationDataParam3 param;
    protected BizReconPlanDetailModel detailModel;
    protected AbstractCustomParamService customParamService;


    /**
     * ruleParams grouped by entity key; getDataRule replaces this map after ruleParams is filled.
     */
    protected Map<String, List<BizDataParam>> billTypeGroup = new HashMap<>();
    /**
     * Holds only the data rule params whose source dimensions cover every business assist key of
     * the request.
     */
    protected final List<BizDataParam> ruleParams = new ArrayList<>();

    /**
     * Filled with detail (leaf) account ids by getAllLeafAccts during prepare().
     */
    protected Set<Long> acctIdSet = new HashSet<>();

    /**
     * Maps app id to app number, filled from bos_devportal_bizapp.
     */
    protected Map<String, String> appMap = new HashMap<>();

    /**
     * The call order matters: getDataRule sets planModel and detailModel, and getAllLeafAccts
     * reads both of them.
     */
    @Override
    protected boolean prepare() throws Exception {
        getDataRule();
        getAllLeafAccts(acctIdSet);
        // Takes the first id in the collection's iteration order. An empty app id collection makes
        // the [0] access throw.
        String appId = paramModel.getAppIds().toArray(new String[0])[0];
        // The query runs only when the first app is not yet cached, and then it caches every
        // requested app.
        if (appMap.get(appId) == null) {
            QFilter idFilter = new QFilter("id", "in", paramModel.getAppIds());
            DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,number",
                    new QFilter[] {idFilter}, null);
            for (DynamicObject app : apps) {
                appMap.put(app.getString("id"), app.getString("number"));
            }
        }

        // The business assist filters are merged into the request's assist map only when both maps
        // are non-empty.
        Map<String, Set<Long>> assistMap = param.getAssistMap();
        if (!CollectionUtils.isEmpty(assistMap)) {
            Map<String, Set<Long>> bizAssistMap = param.getBizAssistMap();
            if (bizAssistMap != null && bizAssistMap.size() > 0) {
                ReconciliationUtil.mergeAssistMap(bizAssistMap, assistMap, 0L);
            }
        }
        ReconciliationUtil.initSysParam(paramModel, null);
        // For an export, DETAIL_NOT_ALL:<taskId> is stored as false in the result cache.
        if (param.isExport()) {
            String taskId = String.valueOf(paramModel.getTaskInfo().getId());
            AppCacheHelper.putResultCache("DETAIL_NOT_ALL:" + taskId, Boolean.FALSE);
        }

        TaskInfo taskInfo = paramModel.getTaskInfo();
        // Records the plan id, the data rule id (0 when there is no rule) and the GL app config id
        // on the task.
        TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(),
                dataRule == null ? 0L : dataRule.getLong("id"), taskInfo.getGlAppCfgId());
        enablePlatformThreadPool = FaBillParamUtils
                .getBooleanValue(0L, "frm_enable_platform_threadpool");
        return true;
    }

    /**
     * Throws KDBizException with the noExecPlan message when no plan matches the book type, org,
     * app, period and plan detail. The data rule is then loaded from the plan's rule id and amount
     * type, before the detail model and custom parameter service are built from it.
     */
    protected void getDataRule() {
        planModel = ReconciliationUtil.getPlanModel(param.getAcctBookTypeID(), param.getAcctOrgID(), param.getAppId(),
                param.getPeriodid(), paramModel.getPlanDetailId());
        if (planModel == null) {
            throw new KDBizException(ReconcilationResultEnum.noExecPlan.getName());
        }
        dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());

        CustomParamUtil.setCustomParam(paramModel, dataRule);
        detailModel = ReconciliationUtil.getDetailModel(planModel, param.getId());
        ReconciliationUtil.planDetailAssist(detailModel, param.getAcctOrgID(), paramModel.getCurrency(),
                paramModel.getBookTypeId());
        customParamService = CustomParamUtil.paramConversion(paramModel, detailModel, param);
        param.setAssistValueRange(detailModel.getAssistValueRange());
        List<BizDataParam> params =
                ReconciliationParmUtil.getDataRuleParam(detailModel, dataRule, detailModel.getAmountTypeList(),
                        paramModel, param.getAcctOrgID(), planModel.getReconAmountType());

        // needQuery starts true, and only the non-Acct branch can turn it false.
        boolean needQuery = true;
        String bizAssistTable = paramModel.getBizAssistTable();
        List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<Map<String, Set<Long>>>(8);
        AssistTypeEnum assistType = detailModel.getAssistType();
        // For account-type details, a business assist table set on paramModel supplies the assist
        // id map. When that map is empty, the map list is converted from the detail's business
        // filter list instead.
        if (AssistTypeEnum.Acct == assistType) {
            Map<String, Set<Long>> bizAssistMap = new HashMap<>(8);
            if (!StringUtils.isEmpty(bizAssistTable)) {
                bizAssistMap = ReconciliationUtil.getBizAssistMap(bizAssistTable);
            }
            if (!CollectionUtils.isEmpty(bizAssistMap)) {
                bizAssistIdSetMapList.add(bizAssistMap);
            } else {
                bizAssistIdSetMapList = AssistMappingUtil.acctBizFilterToBizAssistMap(detailModel.getBizFilterAssistMapList());
            }
        } else {
            // For other assist types, getAssistQueryMap fills assistQueryMap and decides
            // needQuery. It starts from the first param's map list, or an empty list when there
            // are no params.
            Map<String, Set<Long>> assistQueryMap = new HashMap<>(8);
            List<Map<String, Set<Long>>> tmpBizAssistMapList =
                    params.size() == 0 ? new ArrayList<>(0) : params.get(0).getBizAssistIdSetMapList();
            needQuery = AssistMappingUtil.getAssistQueryMap(paramModel.getTaskInfo().getOrgId(),
                    detailModel.getAssistDataMapping(), bizAssistTable, paramModel.getAssist(), tmpBizAssistMapList,
                    assistQueryMap);
            bizAssistIdSetMapList.add(assistQueryMap);
        }

        // Sharding config is looked up by the data rule's business app number; its keys name the
        // sharded entities.
        String appNumber = dataRule.getString("bizapp.number");
        Map<String, BizShardingCfg> shardingCfgMap = BizShardingHelper.getShardingCfg(appNumber);
        Set<String> shardingEntityKeys = shardingCfgMap.keySet();
        Map<String, List<Map<String, Object>>> shardingParamsMap = new HashMap<>(8);
        // Every param receives the same needQuery flag and the same map list instance.
        for (BizDataParam bizParam : params) {
            bizParam.setNeedQueryBiz(needQuery);
            bizParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
            boolean contains = false;
            BizDataSourceConfig config = bizParam.getSourceConfig();
            // A param is kept only when its dimension keys contain all business assist keys. For
            // example, dimensions {a,b} with assist keys {a} keep it, and assist keys {c} drop it.
            // An empty assist key set keeps every param.
            if (config.getDimPropMap().keySet().containsAll(param.getBizAssistMap().keySet())) {
                contains = true;
            }
            if (contains) {
                bizParam.setSourceConfig(config);
                this.ruleParams.add(bizParam);
                String entityKey = bizParam.getEntityKey();
                // Kept params whose entity is not sharded add no sharding parameters.
                if (!shardingEntityKeys.contains(entityKey)) {
                    continue;
                }
                BizDataSourceConfig sourceConfig = bizParam.getSourceConfig();
                String periodField = sourceConfig.getPeriodField();
                String bizDateField = sourceConfig.getBizDateField();
                // Prefers the period field as the sharding time field and falls back to the
                // business date field when the period field is empty.
                String timeFieldName = StringUtils.isEmpty(periodField) ? bizDateField : periodField;
                Map<String, Object> shardingParam =
                        BizShardingHelper.getShardingParam(paramModel, bizParam.getAppNumber(), entityKey, timeFieldName);
                shardingParamsMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(shardingParam);
            }
        }

        // Group keys are entity keys; several params for one entity end up in a single list.
        this.billTypeGroup = this.ruleParams.stream().collect(Collectors.groupingBy(BizDataParam::getEntityKey));
        // When any param is kept, the cached task progress resets to step 0 of 100 at 0 percent.
        if (ruleParams.size() > 0) {
            TaskInfo taskInfo = paramModel.getTaskInfo();
            String taskId = String.valueOf(taskInfo.getId());
            String batchNo = taskInfo.getBatchNo();
            String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
            TaskInfo taskCacheInfo = SerializationUtils.deSerializeFromBase64(taskCache);
            taskCacheInfo.setExedStep(0);
            taskCacheInfo.setPercent(0);
            taskCacheInfo.setTotalStep(100);
            AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                    SerializationUtils.serializeToBase64(taskCacheInfo));
        }
        // Sharding info is fetched only when at least one kept entity is sharded, and its cost in
        // milliseconds is logged.
        if (shardingParamsMap.size() > 0) {
            long start = System.currentTimeMillis();
            this.shardingInfo = BizShardingHelper.getShardingInfo(shardingParamsMap, shardingCfgMap);
            logger.info("Get shardingInfo cost:{}", (System.currentTimeMillis() - start));
        }
    }

    /**
     * Account ids come from the request when it has any. Otherwise they come from the assist type
     * conditions when frm_acct_assistid_enable is on, or from assist types when it is off. Those
     * ids are then expanded by getDetailAccountId into acctIdSet.
     */
    protected void getAllLeafAccts(Set<Long> acctIdSet) {
        Set<Long> accountIds = new HashSet<>(10);
        Set<Long> acctMasterSet = new HashSet<>(10);
        if (param.getAccountIds() != null && !param.getAccountIds().isEmpty()) {
            accountIds.addAll(param.getAccountIds());
        } else {
            boolean getAcctByAssistIdEnable = FaBillParamUtils.getBooleanValue(0L, "frm_acct_assistid_enable");
            if (getAcctByAssistIdEnable) {
                accountIds = ReconServiceHelper
                        .getAcctIdsByAssistConfig(detailModel.getAsstTypeCondList(), planModel
                                .getAccoutTableId(), planModel.getOrgId(), paramModel.getPeriodId());
            } else {
                List<String> assistTypeList = new ArrayList<>(10);
                // Assist types come from the request's assist map keys when present, otherwise
                // from the detail's assist account type list.
                if (param.getAssistMap() != null && param.getAssistMap().size() > 0) {
                    assistTypeList.addAll(param.getAssistMap().keySet());
                } else {
                    assistTypeList.addAll(detailModel.getAssistAcctTypeList());
                }
                accountIds = ReconServiceHelper
                        .getAcctIds(assistTypeList, param.getAccountTableId(), param.getAcctOrgID(),
                                param.getPeriodid());
            }
        }
        ReconciliationUtil.getDetailAccountId(param.getAcctOrgID(), param.getAccountTableId(), param.getPeriodid(),
                accountIds, acctIdSet, acctMasterSet);
    }

    /**
     * Each input set is changed in place: 0L is removed, and the leaf ids found for its master ids
     * are added. That same set object goes into the result. For example, {x: {0, 5}} becomes {x:
     * {5, plus the leaves of 5}}. An entry left empty after removing 0L is omitted.
     */
    protected Map<String, Set<Long>> getBizAssistLeaf(Map<String, Set<Long>> bizAssistMasterIdMap) {
        Map<String, Set<Long>> newBizAssistMap = new HashMap<>(bizAssistMasterIdMap.size());
        for (Map.Entry<String, Set<Long>> entry : bizAssistMasterIdMap.entrySet()) {
            String entity = entry.getKey();
            Set<Long> ids = entry.getValue();
            ids.remove(0L);
            if (ids.size() == 0) {
                continue;
            }
            Set<Long> leafIds = ReconciliationUtil.getAllByMasterId(entry.getKey(), entry.getValue());
            ids.addAll(leafIds);
            newBizAssistMap.put(entity, ids);
        }
        return newBizAssistMap;
    }

    /**
     * Overwrites paramModel with the request's accounts, period, book type, currency and account
     * table. It forces the Detail data type and a non-init run, and it adds the org to the
     * existing org set without replacing it.
     */
    protected void buildParam() {
        paramModel.setAccountIds(param.getAccountIds());
        paramModel.setDataType(DataTypeEnum.Detail);
        paramModel.setInit(false);
        paramModel.setPeriodId(param.getPeriodid());
        paramModel.setBookTypeId(param.getAcctBookTypeID());
        paramModel.getOrgIds().add(param.getAcctOrgID());
        paramModel.setCurrency(param.getCurrency());
        paramModel.setAccountTable(param.getAccountTableId());
    }

    /**
     * A null bill set yields null. Without group data, every bill row gets a null groupIdx.
     * Otherwise a left join on entity and bill id keeps all bill fields plus groupIdx, so bills
     * with no group get null.
     */
    protected DataSet genLeftDataSet(DataSet billDataSet, DataSet billGroupDataSet) {
        if (billDataSet == null) {
            return null;
        }
        if (billGroupDataSet == null) {
            return billDataSet.addNullField("groupIdx");
        }
        DataSet leftDataSet = billDataSet.leftJoin(billGroupDataSet).on("billentity", "entity")
                .on("billid", "billid")
                .select(billDataSet.getRowMeta().getFieldNames(), new String[] {"groupIdx"}).finish();
        return leftDataSet;
    }

    /**
     * Works like genLeftDataSet for vouchers, joining voucher id to the group set's vchid.
     * Vouchers with no group keep a null groupIdx.
     */
    protected DataSet genRightDataSet(DataSet vchDataSet, DataSet vchGroupDataSet) {
        if (vchDataSet == null) {
            return null;
        }
        if (vchGroupDataSet == null) {
            return vchDataSet.addNullField("groupIdx");
        }
        DataSet rightDataSet = vchDataSet.leftJoin(vchGroupDataSet).on("id", "vchid")
                .select(vchDataSet.getRowMeta().getFieldNames(), new String[] {"groupIdx"}).finish();
        return rightDataSet;
    }

}
