/*
 * Runs one reconciliation task for a single app, org and book type. execute first calls prepare,
 * which resolves the ledger account book, the business orgs, the reconciliation plan and the
 * data-fetch rule. prepare stores what it finds in the shared paramModel, planModel, dataRule and
 * shardingInfo fields, and returns false to stop early after it has already put a result code and
 * status on the TaskInfo. When prepare returns true, innerExecute writes the task entries through
 * TaskDao. Unless the MQ switch is on, executeDetail then sends each plan detail as a Callable to
 * a thread pool and waits for every one.
 */
package kd.fi.frm.mservice.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.Tracer;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.TaskTimeCacheHandler;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.FrmTaskStageEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.helper.FrmMetricsServiceHelper;
import kd.fi.frm.common.model.BizSnapshotConfig;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.RecAccountBookResult;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.SystemParamHelper;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.IReconciliationService;
import kd.fi.frm.mservice.ReconTabServiceExecutor;
import kd.fi.frm.mservice.bizdata.CommonFilterAnalyseUtil;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.model.BizShardingCfg;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshotHelper;

public class AbstractReconciliationService implements IReconciliationService, ReconciliationFormConstant {

    private static final Log logger = LogFactory.getLog(AbstractReconciliationService.class);

    //业务对账子线程池最大线程数
    private static final Integer MAX_POOL_SIZE = ConfigurationUtil.getInteger("prop.fi.ai.recon.bizdata.maxpoolsize", 4);
    private static final String SUB_THREAD_GROUP_NAME = "fi-ai-reconciliation-subbiz";

    private static final String SUB_THREAD_GROUP_ONLYSTATUS_NAME = "fi-ai-reconciliation-subbiz-onlystatus";


    /**
     * Seconds that executeDetail waits for each plan-detail future. The field is static, so all
     * instances share it, and every call to the parameterised constructor resets it to at least
     * 7200 whatever the configuration asks for.
     */
    private static Integer MAX_THREDTOMEOUT = 7200;

    public static Integer getMAX_THREDTOMEOUT() {
        return MAX_THREDTOMEOUT;
    }

    public static void setMAX_THREDTOMEOUT(Integer mAX_THREDTOMEOUT) {
        MAX_THREDTOMEOUT = mAX_THREDTOMEOUT;
    }

    /**
     * Fixed pool of MAX_POOL_SIZE threads (4 unless configured), used by executeDetail when the
     * platform thread-pool switch is off. Being static, it is shared by every task running in the
     * process, so plan details of concurrent tasks queue in the same pool.
     */
    public static final ThreadPool SUB_BIZ_THREAD_POOL = ThreadPools.newFixedThreadPool(SUB_THREAD_GROUP_NAME, MAX_POOL_SIZE);

    public static final ThreadPool SUB_BIZ_ONLYSTATUS_THREAD_POOL = ThreadPools.newFixedThreadPool(SUB_THREAD_GROUP_ONLYSTATUS_NAME, MAX_POOL_SIZE);

    private int type = 0;

    /**
     * Maps app id to app number. prepare fills it on a cache miss, and it is read for the metrics
     * label, the sharding lookup, the ar/ap snapshot check and initSysParam. The map is static and
     * entries are never removed.
     */
    private static final Map<String, String> appMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * prepare writes derived values into this model: period, currency, business orgs, data-type
     * flags and snapshot settings. The worker threads of executeDetail read it while they run.
     */
    protected ReconciliationParamModel paramModel = null;
    /**
     * Stays null until prepare finds a plan. execute's early-stop branch uses it to decide whether
     * plan and rule ids can be recorded.
     */
    protected BizReconPlanModel planModel = null;

    /**
     * Set by prepare from the plan's rule id. In analyze mode prepare also trims its entry
     * collection in place.
     */
    protected DynamicObject dataRule = null;
    private FrmLogger frmLogger;

    /**
     * Read from the frm_enable_platform_threadpool parameter at the end of prepare. It chooses
     * between ThreadService and SUB_BIZ_THREAD_POOL, and it is also passed to every tab service.
     */
    protected boolean enablePlatformThreadPool;

    /**
     * Stays an empty map unless some rule entry's business object has a sharding configuration for
     * this app. It is passed unchanged to TaskDao.updateTask and to every tab service.
     */
    protected Map<String,Object> shardingInfo = new HashMap<>();

    public AbstractReconciliationService() {

    }

    /**
     * paramModel must be non-null. The constructor calls setAnalyzeMode again when analyze mode is
     * already on and registers the task logger in the shared cache. It also lifts the static
     * timeout to max(7200, configured value): a configured 3600 leaves 7200, while 10800 sets
     * 10800.
     */
    public AbstractReconciliationService(int type, ReconciliationParamModel paramModel) {
        this.paramModel = paramModel;
        if(paramModel.isAnalyzeMode()){
            paramModel.setAnalyzeMode();
        }
        this.frmLogger = paramModel.getFrmLogger();
        ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
        this.type = type;
        setMAX_THREDTOMEOUT(Math.max(7200,ConfigurationUtil.getInteger("prop.fi.ai.thread.timeoutsecs", 7200)));
    }


    /**
     * 执行对账任务入口
     *
     */
    @Override
    public void execute() {
        long startTime = System.currentTimeMillis();
        boolean prepared = true;
        try {
            // Any exception from prepare is rethrown as a KDException with a PREPARE METHOD error
            // code, so neither innerExecute nor the early-stop bookkeeping below runs in that
            // case.
            prepared = prepare();
        } catch (Exception e) {
            //捕获错误，统一包装成KDException，便于定位
            ErrorCode errCode = new ErrorCode("PREPARE METHOD", ResManager.loadKDString("业务对账准备工作出错", "AbstractReconciliationService_2", "fi-frm-mservice"));

            throw new KDException(e, errCode);
        }
        if (prepared) {
            // innerExecute catches every Throwable itself, so the metrics and log-cache steps
            // below run after both success and failure.
            innerExecute();
            long endTime = System.currentTimeMillis();
            try {
                TaskInfo taskInfo = paramModel.getTaskInfo();
                Map<String, String> labels = new HashMap<>(8);
                labels.put("indexNo", "RECON_FINISHED");
                labels.put("reconOrg", String.valueOf(taskInfo.getOrgId()));
                // The label is read from appMap, which prepare filled; it is null if the bizapp
                // query did not return that app id.
                labels.put("reconApp", appMap.get(taskInfo.getAppId()));
                labels.put("reconTaskId", String.valueOf(taskInfo.getId()));
                labels.put("reconBookType", String.valueOf(taskInfo.getBookTypeId()));
                labels.put("reconPeriod", String.valueOf(taskInfo.getPeriodId()));
                labels.put("cost", String.valueOf(endTime - startTime));
                // The data count label is always sent as "0" from here.
                labels.put("dataCount", "0");
                // If no result code was set, the label is an empty string, so a missing code never
                // causes an error here.
                labels.put("reconResult", taskInfo.getCode() != null ? taskInfo.getCode().getName() : "");
                FrmMetricsServiceHelper.bizMetrics("frm_recon_task", new Date(), labels, 1D);
            } catch (Exception e) {
                // A metrics failure is only logged and does not change the task result.
                logger.error("BizMetrics Error", e);
            }
            try {
                IAppCache cache = AppCache.get("frm");
                // The logs are cached under "frmLogger" plus the task id, for example
                // "frmLogger42" for task 42. A failure is only logged.
                String frmLoggerCacheKey = "frmLogger" + paramModel.getTaskInfo().getId();
                cache.put(frmLoggerCacheKey, paramModel.getFrmLogger().getLogs());
            }catch(Exception e){
                logger.error("分析模式日志生成失败",e);
            }
        } else {
            // prepare has already set percent, code and status for the early stop. Here the task
            // is marked FINISHED in the batch cache before the database row is closed with the
            // same code.
            TaskInfo taskInfo = paramModel.getTaskInfo();
            taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
            AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(), SerializationUtils.serializeToBase64(taskInfo));
            // A non-null plan means prepare stopped after the plan lookup, for example on a
            // missing rule, the API close check or empty details. The plan id is still recorded,
            // with 0 as the rule id when no rule was found.
            if (planModel != null) {
                TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(), dataRule == null ? 0L : dataRule.getLong("id"), taskInfo.getGlAppCfgId());
            }
            TaskDao.finishTask(taskInfo.getId(), taskInfo.getCode());
        }
    }

    /**
     * 收集子类通用业务参数，过滤条件，业务组织，对账方案，获取账簿
     *
     * @return 是否继续执行对账
     * @throws Exception 具体错误信息
     */
    protected boolean prepare() throws Exception {
        /*
         * step 2.1 缓存应用id与应用编码的映射
         */

        String appId = paramModel.getAppIds().toArray(new String[0])[0];
        // On a cache miss, all of paramModel's app ids are looked up in one query. Only the first
        // app id is used for the rest of the preparation.
        if(appMap.get(appId) == null){
            QFilter idFilter = new QFilter("id", "in", paramModel.getAppIds());
            DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,number", new QFilter[]{idFilter}, null);
            for(DynamicObject app : apps){
                appMap.put(app.getString("id"), app.getString("number"));
            }
        }
        // The GL config row for the app. A missing row stores 0 as the GL app config id and
        // relaxes the init-mode book check below.
        DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(appId);
        /**
         * step 2.2 获取对账组织及账簿
         *
         */
        Tracer.addTag("begin.execute", "execute", true);
        TaskInfo taskInfo = paramModel.getTaskInfo();
        Long orgId = taskInfo.getOrgId();
        // API calls take the org from the first entry of paramModel's org ids instead of from the
        // task.
        if (paramModel.isApi()) {
            orgId = paramModel.getOrgIds().toArray(new Long[0])[0];
        }
        taskInfo.setGlAppCfgId(bizAppRefGlConfig == null ? 0L : bizAppRefGlConfig.getLong("id"));
        DynamicObject acctBook = null;
        // In init mode the book must match the org, be enabled and have the requested book type.
        // When the app has no GL config it must also have isendinit set. No match ends the task
        // with noInit and status "3".
        if (paramModel.isInit()) {
            List<QFilter> bookFilters = new ArrayList<>(4);
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter statusFilter = new QFilter("enable", "=", true);
            QFilter bookstypeFilter = new QFilter("bookstype", "=", paramModel.getBookTypeId());
            bookFilters.add(orgFilter);
            bookFilters.add(statusFilter);
            bookFilters.add(bookstypeFilter);
            if (bizAppRefGlConfig == null) {
                QFilter endInitFilter = new QFilter("isendinit", "=", true);
                bookFilters.add(endInitFilter);
            }
            String acctorgSelectFields = "startperiod,basecurrency";
            acctBook = QueryServiceHelper.queryOne("gl_accountbook", acctorgSelectFields,
                    bookFilters.toArray(new QFilter[0]));
            if (acctBook == null) {
                taskInfo.setPercent(100);
                taskInfo.setCode(ReconcilationResultEnum.noInit);
                taskInfo.addError(ReconcilationResultEnum.noInit.getName());
                taskInfo.setStatus("3");
                logger.info("初始化对账任务结束{}，没有找到账簿;返回状态={}", taskInfo.getId(), taskInfo.getCode());
                return false;
            }
            //非API对账，或API对账未传入期间时，取账簿启用期间
            if (!paramModel.isApi() || (paramModel.isApi() && paramModel.getPeriodId() == null)) {
                paramModel.setPeriodId(acctBook.getLong("startperiod"));
            }
            paramModel.setCurrency(acctBook.getLong("basecurrency"));
        }
        //非初始化

        if (acctBook == null) {
            QFilter orgFilter = new QFilter("org", "=", orgId);
            QFilter statusFilter = new QFilter("enable", "=", true);
            QFilter bookstypeFilter = new QFilter("bookstype", "=", paramModel.getBookTypeId());
            acctBook = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency",
                    new QFilter[] {orgFilter, statusFilter, bookstypeFilter});
            if(acctBook != null){
                paramModel.setCurrency(acctBook.getLong("basecurrency"));
            }
        } else {
            // Init mode reaches this branch with the book found above, so the same base currency
            // is stored again.
            paramModel.setCurrency(acctBook.getLong("basecurrency"));
        }

        /**
         * step 2.3 获取业务组织bizOrgIds
         *
         */
        long start = System.currentTimeMillis();
        // Non-API tasks get their business orgs from the account-book mapping. With
        // frm_ignore_accountbook on, the mapping's result code is ignored; otherwise a non-null
        // code ends the task with that code. API tasks keep the business orgs paramModel already
        // holds.
        if(!paramModel.isApi()){
            RecAccountBookResult accountBookResultFromFrm = RecAccountBookUtil.getAccountBookResultFromFRM(appMap.get(appId), orgId, paramModel.getBookTypeId());
            boolean ignoreAccountBook = FaBillParamUtils.getBooleanValue(0L, "frm_ignore_accountbook");
            if(ignoreAccountBook){
                paramModel.setBizOrgIds(accountBookResultFromFrm.getBizIds());
                taskInfo.setBizOrgIds(accountBookResultFromFrm.getBizIds());
            } else {
                if (accountBookResultFromFrm.getCode() != null) {
                    taskInfo.setPercent(100);
                    taskInfo.setCode(accountBookResultFromFrm.getCode());
                    taskInfo.addError(accountBookResultFromFrm.getCode().getName());
                    taskInfo.setStatus("3");
                    logger.info("对账任务结束{}，没有找到账簿;返回状态={}", taskInfo.getId(), taskInfo.getCode());
                    return false;
                }
                paramModel.setBizOrgIds(accountBookResultFromFrm.getBizIds());
                taskInfo.setBizOrgIds(accountBookResultFromFrm.getBizIds());
            }
        }

        // Records the timing of the business-org stage, whether or not the non-API branch ran.
        TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.GET_BIZ_ORG_ID.getValue(), 0L, 0L, start, System.currentTimeMillis());

        /**
         * step 2.4 获取对账方案
         *
         */
        Tracer.addTag("build.plan", "orgId:" + orgId + ",appId:" + appId, true);
        logger.info("build.plan:orgId:" + orgId + ",appId:" + appId);

        start = System.currentTimeMillis();

        // The lookup uses the period, so in init mode it sees the book start period set above.
        planModel = ReconciliationUtil.getPlanModel(paramModel.getBookTypeId(), orgId, appId, paramModel.getPeriodId(), null);

        TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.BUILD_PLAN_MODEL.getValue(), 0L, 0L, start, System.currentTimeMillis());

        // With no plan, an API call that does not ask for the original result is reported as Pass
        // with status "1"; every other call gets noExecPlan with status "3".
        if (planModel == null) {
            taskInfo.setPercent(100);
            if (paramModel.isApi() && !paramModel.isOriResult()) {
                taskInfo.setCode(ReconcilationResultEnum.Pass);
                taskInfo.setStatus("1");
            } else {
                taskInfo.setCode(ReconcilationResultEnum.noExecPlan);
                taskInfo.addError(ReconcilationResultEnum.noExecPlan.getName());
                taskInfo.setStatus("3");
            }
            logger.info("对账任务{}，没有找到对账方案方案;返回状态={}", taskInfo.getId(), taskInfo.getCode());
            return false;
        }
        // Plan entries are filtered by the request parameters before the plan's id, amount type
        // and balance basis are copied to the task.
        ReconciliationUtil.filterPlanEntryByParam(planModel, paramModel);
        taskInfo.setPlanId(planModel.getId());
        taskInfo.setReconAmountType(planModel.getReconAmountType().getValue());
        taskInfo.setBalanceBasis(planModel.getBalanceBasis().getValue());

        //检查API对账参数
        if (paramModel.isApi()) {
            // Non-init API calls need the plan's close parameter. Without it the task stops with
            // closeParamOff and status "4", and unlike the other stops no error text or percent is
            // set.
            if (!paramModel.isInit() && !planModel.isCloseParam()) {
                taskInfo.setCode(ReconcilationResultEnum.closeParamOff);
                taskInfo.setStatus("4");
                logger.info("API对账任务结束{}，未开启对平结账，;返回状态={}", taskInfo.getId(), taskInfo.getCode());
                return false;
            }
        }

        // Analyze mode keeps only the first detail whose id equals planDetailId, and it trims the
        // plan's own list in place. If no id matches, the list becomes empty and the task later
        // ends as Pass at the empty-detail check.
        if(paramModel.isAnalyzeMode()){
            //分析模式只保留分析的planDetailId
            List<BizReconPlanDetailModel> details = planModel.getDetail();
            List<BizReconPlanDetailModel> details_new = new ArrayList<>();
            for (BizReconPlanDetailModel detail : details) {
                if (detail.getId().equals(paramModel.getPlanDetailId())) {
                    details_new.add(detail);
                    break;
                }
            }
            details.clear();
            details.addAll(details_new);
        }
        /**
         * 对账分片
         * 检查分片配置，按应用查询各业务实体的分片配置
         * 取数规则的业务对象有分片配置的，按期间或业务日期构建分片参数，否则按不分片处理
         */
        String appNumber = appMap.get(appId);
        // Key is a business object number, value is one sharding parameter map per rule entry of
        // that object. Only objects listed in the app's sharding config get an entry.
        Map<String, List<Map<String, Object>>> shardingParamsMap = new HashMap<>(8);
        Map<String,BizShardingCfg> shardingCfgMap = BizShardingHelper.getShardingCfg(appNumber);
        Set<String> shardingEntityKeys = shardingCfgMap.keySet();

        /**
         * step 2.5 获取取数规则
         *
         */
        Tracer.addTag("build.rule", "orgId:" + orgId + ",appId:" + appId, true);
        logger.info("build.rule:orgId:" + orgId + ",appId:" + appId);

        // A plan without a usable rule ends the task with noExecRule and status "3".
        dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
        if (dataRule == null) {
            taskInfo.setPercent(100);
            taskInfo.setCode(ReconcilationResultEnum.noExecRule);
            taskInfo.addError(ReconcilationResultEnum.noExecRule.getName());
            taskInfo.setStatus("3");
            logger.info("对账任务结束{}，取数规则为空;返回状态={}", taskInfo.getId(), taskInfo.getCode());
            return false;
        }


        /**
         * step 2.6 校验取数规则中金额取值公式、通用设置中币种配置，并构建分片参数
         *
         */
        start = System.currentTimeMillis();

        // All common filters keyed by id; each rule entry looks up its own filter by its Long id.
        Map<Object, DynamicObject> commonFilterMap = ReconciliationParmUtil.getAllCommonFilter();

        DynamicObjectCollection dataRuleEntryEntity = dataRule.getDynamicObjectCollection("entryentity");
        String error = "";
        String bizObjName = "";
        String dataType = "";
        Long ruleEntryId = 0L;
        boolean localCurrency = Boolean.TRUE;
        List<String> noCurrencyFieldCommonFilter = new ArrayList<>(dataRuleEntryEntity.size());
        // The loop stops at the first entry with an empty amount formula; its message is reported
        // after the loop, and later entries are neither checked nor given sharding parameters. The
        // currency check collects the filters that have property entries but no currency field,
        // and clears localCurrency once any filter has one.
        for (DynamicObject dynamicObject : dataRuleEntryEntity) {
            ruleEntryId = dynamicObject.getLong("id");
            DynamicObject bizObj = dynamicObject.getDynamicObject("bizobj");
            bizObjName = bizObj.getString("name");
            dataType = BizDataTypeEnum.getEnum(dynamicObject.getInt("datatype")).getName();
            if (StringUtils.isEmpty(dynamicObject.getString("amount_tag"))) {
                error = String.format(ResManager.loadKDString("金额取值公式错误（业务对象：%1$s；取数类型：%2$s；取数规则分录id：%3$s），请重新填写。",
                    "AbstractReconciliationService_1", "fi-frm-mservice"), bizObjName, dataType, ruleEntryId);
                break;
            }

            Long commonFilterId = dynamicObject.getLong("commonfilter.id");
            DynamicObject commonFilterInfo = commonFilterMap.get(commonFilterId);

            //没有配置参数直接过
            DynamicObjectCollection propEntrys = commonFilterInfo.getDynamicObjectCollection("entryentity");
            // A common filter with no property entries skips the currency check entirely.
            if (propEntrys.size() > 0) {
                DynamicObjectCollection dimProps = commonFilterInfo.getDynamicObjectCollection("fieldmapentry");
                boolean hasCurrencyField = Boolean.FALSE;
                for (DynamicObject dimObject : dimProps) {
                    String entityId = dimObject.getString("entityid");
                    String bdtype = dimObject.getString("datatype");
                    if (AssistDataType.isBaseDataType(bdtype) && "bd_currency".equalsIgnoreCase(entityId)) {
                        hasCurrencyField = Boolean.TRUE;
                        localCurrency = Boolean.FALSE;
                    }
                }
                if (!hasCurrencyField) {
                    noCurrencyFieldCommonFilter.add(commonFilterInfo.getString("number"));
                }
            }

            // This fails as soon as both conditions hold. Example: filter B (properties, no
            // currency field) is collected first, then filter A has a bd_currency field; the
            // exception names B's number with the current entry's business object. It propagates
            // out of prepare, and execute wraps it.
            if (!localCurrency && noCurrencyFieldCommonFilter.size() > 0) {
                String msg = String.format(ResManager.loadKDString("“通用设置”未配置“币种”（业务对象：%1$s；通用设置编码：%2$s）。",
                    "ReconciliationParmUtil_0", "fi-frm-common"), bizObjName, noCurrencyFieldCommonFilter.get(0));
                throw new KDBizException(
                    new ErrorCode(String.valueOf(ReconcilationResultEnum.error.getIndex()), msg));
            }

            String entityKey = bizObj.getString("number");
            // The time field comes from the filter's period setting. It falls back to the bizdate
            // setting when period is null or an empty string.
            if (shardingEntityKeys.contains(entityKey)){
                //按照业务日期和期间取最小分片
                Object periodObj = commonFilterInfo.get("period");
                //period可能存在空字符、空串的数据，需要做特殊处理
                boolean emptyPeriod = (periodObj == null || "".equals(periodObj.toString()));

                Object bizDateObj = commonFilterInfo.get("bizdate");
                String timeFieldName = (emptyPeriod ? bizDateObj.toString() : periodObj.toString());
                Map<String, Object> param = BizShardingHelper.getShardingParam(paramModel, appNumber, entityKey, timeFieldName);
                shardingParamsMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(param);
            }
        }
        // The scan's result is stored here, but it is later replaced with true before prepare
        // returns.
        paramModel.setLocalCurrency(localCurrency);
        // The missing-formula case ends with code error and status "3". No timing row is written
        // for the check stage in this case.
        if (StringUtils.isNotEmpty(error)) {
            taskInfo.setPercent(100);
            taskInfo.setCode(ReconcilationResultEnum.error);
            taskInfo.addError(error);
            taskInfo.setStatus("3");
            return false;
        }
        TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.CHECK_DATA_RULE.getValue(), 0L, 0L, start, System.currentTimeMillis());
        start = System.currentTimeMillis();
        // 金额公式中的FROM期间函数，参数值可能取用基础资料字段或辅助数据字段，在生成sql时无法直接获取，需要做预查询处理
        initFunctionPk(orgId, commonFilterMap);
        TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.PRE_QUERY_BASE_DATA.getValue(), 0L, 0L, start, System.currentTimeMillis());
        // shardingInfo is replaced only when at least one business object produced sharding
        // parameters; otherwise it stays the empty map.
        if (shardingParamsMap.size() > 0) {
            //完成分片参数构建后，计算分片查询信息
            start = System.currentTimeMillis();
            shardingInfo = BizShardingHelper.getShardingInfo(shardingParamsMap, shardingCfgMap);
            TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.CAL_SHARDING_QUERY.getValue(), 0L, 0L, start, System.currentTimeMillis());
        }

        //记录任务所用取数规则id
        taskInfo.setDataRuleId(dataRule.getLong("id"));

        //分析模式只保留指定的取数规则分录
        DynamicObjectCollection cols = dataRule.getDynamicObjectCollection("entryentity");
        // Analyze mode removes rule entries whose primary key is not in analyzeRuleIds; an empty
        // id list keeps every entry. This changes dataRule's own collection, so TaskDao.updateTask
        // and the tab services see the trimmed set.
        if (paramModel.isAnalyzeMode()) {
            if(!paramModel.getAnalyzeRuleIds().isEmpty()) {
                cols.removeIf(v -> !paramModel.getAnalyzeRuleIds().contains(v.getPkValue()));
            }
        }

        boolean hasInit = Boolean.FALSE;
        boolean hasStart = Boolean.FALSE;
        boolean hasClose = Boolean.FALSE;
        boolean hasDebit = Boolean.FALSE;
        boolean hasCredit =Boolean.FALSE;
        // Each entry sets at most one flag, matched by its datatype value. Entries with any other
        // data type set no flag.
        for (DynamicObject entry : cols) {
            if (BizDataTypeEnum.Init.getValue() == entry.getInt("datatype")) {
                hasInit = Boolean.TRUE;
                continue;
            }
            if (BizDataTypeEnum.PeriodStart.getValue() == entry.getInt("datatype")) {
                hasStart = Boolean.TRUE;
                continue;
            }
            if (BizDataTypeEnum.Close.getValue() == entry.getInt("datatype")) {
                hasClose = Boolean.TRUE;
                continue;
            }
            if (BizDataTypeEnum.Debit.getValue() == entry.getInt("datatype")) {
                hasDebit = Boolean.TRUE;
                continue;
            }
            if (BizDataTypeEnum.Credit.getValue() == entry.getInt("datatype")) {
                hasCredit = Boolean.TRUE;
                continue;
            }
        }
        paramModel.setHasInit(hasInit);
        paramModel.setHasStart(hasStart);
        paramModel.setHasClose(hasClose);
        paramModel.setHasDebit(hasDebit);
        paramModel.setHasCredit(hasCredit);
        //始终按本位币对账
        paramModel.setLocalCurrency(Boolean.TRUE);
        // Snapshot balances apply only when all of these hold: the data type is not Detail, there
        // are period-start entries but no close entries, the app is ar or ap, the snapshot config
        // is not forced to use rules, and balance_from_snapshot is on. saveSnapshot is true only
        // for API calls with the OnlyStatus data type.
        if (DataTypeEnum.Detail != paramModel.getDataType() && paramModel.isHasStart() && !paramModel.isHasClose()) {
            //AR和AP对账期初余额数据取数时需考虑参数“财务期初数据”属性，判断余额取业务单据还是取快照
            if ("ar".equals(appNumber)
                || "ap".equals(appNumber)) {
                BizSnapshotConfig snapshotConfig = paramModel.getBizSnapshotConfig();
                if (!snapshotConfig.isForceUseRule()) {
                    boolean balanceFromSnapshot = FaBillParamUtils.getBooleanValue(null, "balance_from_snapshot");
                    if (balanceFromSnapshot) {
                        paramModel.getBizSnapshotConfig().setUseSnapshot(true);
                        paramModel.getBizSnapshotConfig().setSaveSnapshot(paramModel.isApi() && DataTypeEnum.OnlyStatus == paramModel.getDataType());
                        //依据组织、业务组织、期间、对账方案查询方案分录对应的快照id
                        Map<Long, Long> planEntrySnapshotMap =
                            BizPeriodSnapshotHelper.querySnapshotIdMapByPlan(orgId, paramModel.getBizOrgIds(),
                                paramModel.getPeriodId(), planModel.getId());
                        logger.info("本次对账，期初取数使用快照,快照数据：{}", planEntrySnapshotMap);
                        List<BizReconPlanDetailModel> detail = planModel.getDetail();
                        // Plan details with no snapshot id in the map keep whatever snapshot id
                        // they already had.
                        for(BizReconPlanDetailModel planDetailModel : detail){
                            if(planEntrySnapshotMap.containsKey(planDetailModel.getId())){
                                planDetailModel.setBizBalanceSnapshotId(planEntrySnapshotMap.get(planDetailModel.getId()));
                            }
                        }
                    }
                }
            }
        }

        //有效的对账方案分录为0，则不插入任何分录
        if (planModel.getDetail().size() == 0) {
            taskInfo.setPercent(100);
            taskInfo.setStatus("1");
            taskInfo.setCode(ReconcilationResultEnum.Pass);
            logger.info("对账任务结束{}，方案分录行为空;返回状态={}", taskInfo.getId(), taskInfo.getCode());
            return false;
        }

        // Status "2" marks the task as running. dataRule is non-null at this point, so the real
        // rule id is recorded with the plan.
        taskInfo.setStatus("2");
        TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(), dataRule == null ? 0L : dataRule.getLong("id"), taskInfo.getGlAppCfgId());
        CustomParamUtil.setCustomParam(paramModel, dataRule);

        // Uses the number of the plan's own app, taken from appMap.
        ReconciliationUtil.initSysParam(paramModel,appMap.get(planModel.getAppId()));

        enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(0L, "frm_enable_platform_threadpool");

        return true;
    }

    /**
     * 对账前准备工作执行完成后，开始正式对账
     *
     */
    protected void innerExecute() {
        TaskInfo taskInfo = paramModel.getTaskInfo();
        Long orgId = taskInfo.getOrgId();
        String appId = paramModel.getAppIds().toArray(new String[0])[0];

        // 构建任务分录并执行
        try {
            // updateTask writes the task entries and returns their count, which becomes totalStep.
            // Progress resets to 0 and the code to Pass before the cache write, so readers see the
            // fresh state.
            int bizRuleRows = TaskDao.updateTask(taskInfo.getId(), orgId, planModel, paramModel, dataRule, shardingInfo);
            logger.info("任务分录构建完成, 待执行数={}", bizRuleRows);
            // 初始化计数，准备执行
            taskInfo.setTotalStep(bizRuleRows);
            taskInfo.setExedStep(0);
            taskInfo.setPercent(0);
            taskInfo.setCode(ReconcilationResultEnum.Pass);
            AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(), SerializationUtils.serializeToBase64(taskInfo));

            // With MQ enabled the method stops once the entries are written and cached. No plan
            // detail runs here, and this method does not mark the task FINISHED.
            if (paramModel.isEnableMq()) {
                return;
            }

            executeDetail(planModel, orgId, appId, dataRule, taskInfo);
            // Reached only after every future has been awaited. Entry failures are recorded inside
            // each Callable and do not prevent this FINISHED update.
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null, TaskStatusEnum.FINISHED, null, null);
        } catch (Throwable e) {
            logger.error("对账报错:应用Id:" + appId + ",错误信息:" + ThrowableHelper.toString(e));
            taskInfo.setCode(ReconcilationResultEnum.error);
            taskInfo.addError(e.getMessage(), ThrowableHelper.toString(e));
            taskInfo.setStatus("3");
            taskInfo.setPercent(100);
            taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
            String errorMsg = ThrowableHelper.toString(e);
            String[] errorInfo = new String[]{errorMsg, errorMsg};
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(), "3", TaskStatusEnum.ERROR, null, errorInfo);
            return;
        } finally {
            Tracer.addTag("finishExec", "orgId:" + orgId + ",appId:" + appId, true);
            // Runs on every path, including the MQ return and the error return, to log the cost of
            // the current trace span.
            logger.info("finishExec:finish:" + Tracer.getCurrentSpan().getCost());
        }
    }

    private void executeDetail(BizReconPlanModel planModel, Long orgId, String appId, DynamicObject dataRule,
        TaskInfo taskInfo) {
        // With no details, nothing is submitted and the caller goes straight on to mark the task
        // finished.
        List<BizReconPlanDetailModel> details = planModel.getDetail();
        if (details.size() == 0) {
            return;
        }
        //获取方案分录映射借贷方向
        Map<Long, Integer> dcMap = ReconServiceHelper.getDCMap(details);
        // Records the submitting thread's id so the logger can link worker-thread output to this
        // task.
        paramModel.getFrmLogger().setParentThread(Thread.currentThread().getId() +"");
        List<Callable<Object>> tasks = new ArrayList<>();
        details.forEach(planDetailModel -> {
            tasks.add(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    TaskInfo taskInfo = paramModel.getTaskInfo();
                    // Each Callable checks first whether the task is already over, so details that
                    // start after the task has ended do nothing.
                    if (TaskDao.isTaskOver(taskInfo)) {
                        return null;
                    }
                    boolean isAssist = AssistTypeEnum.Assist == planDetailModel.getAssistType();
                    boolean isAccountEmpty = planDetailModel.getAccountIds().size() == 0;
                    // A non-assist detail with no accounts is skipped before it is marked as
                    // started.
                    if (isAccountEmpty && !isAssist) {
                        return null;
                    }
                    //设置方案分录映射方向
                    ReconServiceHelper.setDc(planDetailModel, dcMap);
                    // The entry is marked as started before the MQ check and before the tab
                    // service runs.
                    TaskDao.startExecutePlanEntry(paramModel.getTaskInfo().getId(), planDetailModel.getId());
                    // innerExecute returns before calling executeDetail when MQ is on, so this
                    // return matters only if the switch changes while tasks are queued.
                    if (paramModel.isEnableMq()) {
                        return null;
                    }
                    try {
                        AbstractReconTabService reconTabService = ReconTabServiceExecutor
                            .serviceBuilder(planDetailModel.getAssistType()).planModel(planModel).paramModel(paramModel)
                            .detailModel(planDetailModel).build();
                        // Each tab service runs inside its own Algo context, which is closed when
                        // execute returns or throws.
                        try (AlgoContext algoContext = Algo.newContext()) {
                            reconTabService.execute(planModel, orgId, appId, dataRule, taskInfo, enablePlatformThreadPool, shardingInfo);
                        }
                        ReconcilationResultEnum reconCode = reconTabService.getReconCode();
                        TaskDao.finishExecutePlanEntry(paramModel.getTaskInfo().getId(), planDetailModel.getId(), reconCode);
                    } catch (Throwable e) {
                        logger.error("方案分录取数异常", e);
                        TaskDao.failExecutePlanEntry(paramModel.getTaskInfo().getId(), planDetailModel.getId(),
                            ThrowableHelper.toString(e));
                        // 更新任务状态为ERROR
                        String[] errorInfo = new String[]{e.getMessage(), ThrowableHelper.toString(e)};
                        AppCacheHelper
                            .updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(),
                                String.valueOf(paramModel.getTaskInfo().getId()), ReconcilationResultEnum.error, null,
                                TaskStatusEnum.ERROR, null, errorInfo);
                    }
                    return null;
                }
            });
        });
        List<Future<Object>> futures;
        // The request context is captured on the submitting thread for each task. Both pools
        // receive the same list of Callables.
        if (enablePlatformThreadPool) {
            futures = tasks.stream().map(f -> ThreadService.submit(f, TaskType.FRM_PLAN_ENTRY_TASK, RequestContext.get()))
                    .collect(Collectors.toList());
        } else {
            futures = tasks.stream().map(f -> SUB_BIZ_THREAD_POOL.submit(f, RequestContext.get()))
                    .collect(Collectors.toList());
        }

        //等待所有分录任务完成
        for (Future<Object> future : futures) {
            try {
                future.get(getMAX_THREDTOMEOUT(), TimeUnit.SECONDS);
            } catch (Throwable e) {
                throw new KDException(e,
                        new ErrorCode("THREAD_POOL_EXECUTION", String.format(
                                ResManager.loadKDString("线程异常中断: %s", "ReconService4Assist_6", "fi-ai-mservice"), e.getMessage())));
            }
        }
    }


    /**
     * 按方案分录的金额类型及取数类型筛选取数规则分录，预处理规则中的期间函数
     */
    protected void initFunctionPk(Long orgId, Map<Object, DynamicObject> commonFilterMap) {
        // Runs only when the periodcombo parameter is set for the org; otherwise no function
        // preprocessing happens.
        String periodConfig = SystemParamHelper.getStringSysParam("periodcombo", orgId, null);
        if(StringUtils.isNotEmpty(periodConfig)){
            List<BizReconPlanDetailModel> details = planModel.getDetail();
            // Union of the amount type ids of every plan detail; details with no amount types add
            // none.
            Set<Long> amountTypeSet = new HashSet<>(16);
            for (BizReconPlanDetailModel detail : details) {
                List<Long> amountTypeList = detail.getAmountTypeList();
                if(CollectionUtils.isNotEmpty(amountTypeList)){
                    amountTypeSet.addAll(amountTypeList);
                }
            }
            DynamicObjectCollection entryEntity = dataRule.getDynamicObjectCollection("entryentity");

            Set<String> dataTypes = getDataTypesFromPlanModel();

            DynamicObjectCollection collection = new DynamicObjectCollection();
            for (DynamicObject row : entryEntity) {
                // A rule row is kept when its amount type is in the set, it is not disabled, and
                // its datatype string is one of the types the plan needs.
                if (amountTypeSet.contains(row.getDynamicObject("amttype").getLong("id")) && !row.getBoolean("disable")
                        && dataTypes.contains(row.getString("datatype"))) {
                    collection.add(row);
                }
            }

            CommonFilterAnalyseUtil.handleRuleFunction(paramModel, collection, commonFilterMap, periodConfig);
        }
    }

    /**
     * Returns the data types as strings because rule rows are compared through
     * getString("datatype"). Example: an init task on a DEBIT plan gives {Init, Debit}. Any amount
     * type other than DEBIT, CREDIT or DEBIT_CREDIT gives PeriodStart, Close, Debit and Credit,
     * plus Init in init mode.
     */
    private Set<String> getDataTypesFromPlanModel() {

        Set<String> dataTypes = new HashSet<>(5);
        boolean init = paramModel.isInit();
        if(init){
            dataTypes.add(String.valueOf(BizDataTypeEnum.Init.getValue()));
        }

        ReconAmountTypeEnum reconAmountType = planModel.getReconAmountType();
        switch (reconAmountType) {
        case DEBIT:
            dataTypes.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
            break;
        case CREDIT:
            dataTypes.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
            break;
        case DEBIT_CREDIT:
            dataTypes.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
            dataTypes.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
            break;
        default:
            //期初余额、结束余额、发生额
            dataTypes.add(String.valueOf(BizDataTypeEnum.PeriodStart.getValue()));
            dataTypes.add(String.valueOf(BizDataTypeEnum.Close.getValue()));
            dataTypes.add(String.valueOf(BizDataTypeEnum.Debit.getValue()));
            dataTypes.add(String.valueOf(BizDataTypeEnum.Credit.getValue()));
            break;
        }
        return dataTypes;
    }
}
