/*
 * Builds reconciliation results that compare business-side amounts with general-ledger amounts for
 * one plan detail, grouped by currency and up to eight assist dimensions. Business data is fetched
 * concurrently by one BizDataService per fetch rule, optionally merged with a period-start
 * snapshot, then summed with sumDataSet and completed with caclBalance. joinDataSet full-joins
 * that business set with a ledger set, fills nulls, derives differences and a status column,
 * writes the pass or fail outcome to the task status, and may cache the rows under the task and
 * plan detail. The account and balance-direction helpers supply account ids and the dc value that
 * setDc stores on the plan detail before balances are computed.
 */
package kd.fi.frm.mservice.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.TaskTimeCacheHandler;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.FrmTaskStageEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconDataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataResult;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationAmountTypeUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.algo.DistinctConcatAggFunction;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshot;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshotHelper;

public class ReconServiceHelper implements ReconciliationFormConstant {

    /**
     * One pool of three threads is shared by every call in the process, so concurrent
     * reconciliations compete for the same three fetch workers unless the platform thread service
     * is chosen instead.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("kd.fi.frm.service.BizDataServicePool", 3);
    protected static Log logger = LogFactory.getLog(ReconServiceHelper.class);

    /**
     * Each pair is a target field and the expression written into it; the "Start" variants derive
     * the opening balance backwards from the closing balance, and the "End" variants roll the
     * opening balance forward to the closing balance.
     */
    private static final String[] debit_updateStart = {"openingbalance_app", "closingbalance_app + creditamount_app - debitamount_app"};
    /**
     * Debit direction: with opening 100, debit 30 and credit 10, the closing balance becomes 100 +
     * 30 - 10 = 120.
     */
    private static final String[] debit_updateEnd = {"closingbalance_app", "openingbalance_app + debitamount_app - creditamount_app"};
    private static final String[] credit_updateStart = {"openingbalance_app", "closingbalance_app - creditamount_app + debitamount_app"};
    /**
     * Credit direction reverses the signs: opening 100, debit 30, credit 10 gives 100 - 30 + 10 =
     * 80.
     */
    private static final String[] credit_updateEnd = {"closingbalance_app", "openingbalance_app - debitamount_app + creditamount_app"};

    /**
     * Matched to amountFields by position, so both arrays must keep the same order and length
     * (eight) for updateFields to map each null amount to zero in its own column.
     */
    protected static final String[] initAmountExp = new String[]{"case when openingbalance_app is null then 0 else openingbalance_app end", "case when debitamount_app is null then 0 else debitamount_app end",
            "case when creditamount_app is null then 0 else creditamount_app end", "case when closingbalance_app is null then 0 else closingbalance_app end",
            "case when openingbalance_gl is null then 0 else openingbalance_gl end", "case when debitamount_gl is null then 0 else debitamount_gl end",
            "case when creditamount_gl is null then 0 else creditamount_gl end", "case when closingbalance_gl is null then 0 else closingbalance_gl end"};

    protected static final String[] amountFields = new String[]{"openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app",
            "openingbalance_gl", "debitamount_gl", "creditamount_gl", "closingbalance_gl"};

    // 业务辅助字段数组
    protected static final String[] BIZ_ASSIST_FIELDS = new String[]{"assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app",
            "assist6_app", "assist7_app", "assist8_app"};

    // 业务辅助字段为空时置为0的表达式
    protected static final String[] BIZ_ASSIST_FIELDS_EXP = new String[]{"case when assist1_app is null then 0L else assist1_app end",
            "case when assist2_app is null then 0L else assist2_app end", "case when assist3_app is null then 0L else assist3_app end",
            "case when assist4_app is null then 0L else assist4_app end", "case when assist5_app is null then 0L else assist5_app end",
            "case when assist6_app is null then 0L else assist6_app end", "case when assist7_app is null then 0L else assist7_app end",
            "case when assist8_app is null then 0L else assist8_app end"};

    // 总账辅助字段数组
    protected static final String[] GL_ASSIST_FIELDS = new String[]{"assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl",
            "assist6_gl", "assist7_gl", "assist8_gl"};

    /**
     * When the ledger side has no assist value for a row, the business assist value is copied in,
     * so a row present only on the business side still shows the same dimension in its ledger
     * columns.
     */
    protected static final String[] GL_ASSIST_FIELDS_EXP = new String[]{
            "case when assist1_gl is null or assist1_gl = 0L then assist1_app else assist1_gl end",
            "case when assist2_gl is null or assist2_gl = 0L then assist2_app else assist2_gl end",
            "case when assist3_gl is null or assist3_gl = 0L then assist3_app else assist3_gl end",
            "case when assist4_gl is null or assist4_gl = 0L then assist4_app else assist4_gl end",
            "case when assist5_gl is null or assist5_gl = 0L then assist5_app else assist5_gl end",
            "case when assist6_gl is null or assist6_gl = 0L then assist6_app else assist6_gl end",
            "case when assist7_gl is null or assist7_gl = 0L then assist7_app else assist7_gl end",
            "case when assist8_gl is null or assist8_gl = 0L then assist8_app else assist8_gl end"};

    /**
     * Business-side columns taken from the assist-level join; the ledger-side columns are listed
     * separately at the select call.
     */
    private static final String[] bizFieldArr = new String[]{"currency", "rules", "assist1_app", "assist2_app", "assist3_app", "assist4_app",
            "assist5_app", "assist6_app", "assist7_app", "assist8_app", "app_show_assist1", "app_show_assist2", "app_show_assist3", "app_show_assist4",
            "app_show_assist5", "app_show_assist6", "app_show_assist7", "app_show_assist8", "openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app"};

    /**
     * Used when only currency is joined; a row that exists only in the ledger set still gets a
     * currency from currency_gl.
     */
    private static final String[] accountFieldArr = new String[]{"case when currency is null then currency_gl else currency end currency",
            "rules", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app",
            "assist8_app", "app_show_assist1", "app_show_assist2", "app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6",
            "app_show_assist7", "app_show_assist8", "openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app",
            "openingbalance_gl", "debitamount_gl", "creditamount_gl", "closingbalance_gl"};

    /**
     * Final column list for a normal run; each *_diff column is business minus ledger, e.g.
     * closing 120 against 100 gives closingbalance_diff 20.
     */
    private static final String[] allFieldArr = new String[]{"currency", "rules",
            "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app",
            "assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl", "assist6_gl", "assist7_gl", "assist8_gl",
            "app_show_assist1", "app_show_assist2", "app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6", "app_show_assist7", "app_show_assist8",
            "openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app",
            "openingbalance_gl", "debitamount_gl", "creditamount_gl", "closingbalance_gl",
            "openingbalance_app - openingbalance_gl openingbalance_diff", "debitamount_app - debitamount_gl debitamount_diff", "creditamount_app - creditamount_gl creditamount_diff", "closingbalance_app - closingbalance_gl closingbalance_diff", "glassgrps", "account"};

    /**
     * Final column list for an initialisation run: only opening balances are kept, renamed
     * init_app and init_gl, with init_diff as their difference that drives the status.
     */
    private static final String[] initAllFieldArr = new String[]{"currency",
            "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app", "assist6_app", "assist7_app", "assist8_app",
            "assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl", "assist6_gl", "assist7_gl", "assist8_gl",
            "app_show_assist1", "app_show_assist2", "app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6", "app_show_assist7", "app_show_assist8",
            "openingbalance_app init_app",
            "openingbalance_gl init_gl",
            "openingbalance_app - openingbalance_gl init_diff", "glassgrps", "account"};

    /**
     * 通过辅助核算项获取科目
     */
    public static Set<Long> getAcctIds(List<String> acctTypeList, Long acctTableId, Long orgId, Long periodId) {

        // Each entry must contain a dot; only the part after the first dot is kept as the assist
        // type number used to find the flex properties.
        List<String> assistTypes = new ArrayList<>(acctTypeList.size());
        for (String acctTypeWithIndex : acctTypeList) {
            assistTypes.add(acctTypeWithIndex.split("\\.")[1]);
        }

        QFilter baseDataFilter = new QFilter("valuesource.number", "in", assistTypes);
        // The flex property ids found here are the assist items that accounts must carry to be
        // returned.
        DynamicObjectCollection types = QueryServiceHelper.query("bos_flex_property", "id", new QFilter[]{baseDataFilter});
        Set<Long> flexIds = new HashSet<>();
        for (DynamicObject flex : types) {
            flexIds.add((Long) flex.get("id"));
        }

        return getAcctIdsByFlexIds(flexIds, acctTableId, orgId, periodId);
    }

    /**
     * 通过辅助配置获取科目
     */
    public static Set<Long> getAcctIdsByAssistConfig(List<MulassistConfigModel> asstTypeCondList, Long acctTableId, Long orgId, Long periodId) {
        // An empty or null config list returns an empty set without querying anything.
        if (CollectionUtils.isEmpty(asstTypeCondList)) {
            return new HashSet<>(0);
        }
        Set<Long> flexIds = new HashSet<>(8);
        for (MulassistConfigModel mulassistConfigModel : asstTypeCondList) {
            // Each assist id is parsed as a long, so a non-numeric id throws
            // NumberFormatException.
            flexIds.add(Long.parseLong(mulassistConfigModel.getAssistId()));
        }
        return getAcctIdsByFlexIds(flexIds, acctTableId, orgId, periodId);
    }

    /**
     * 通过辅助类型获取科目
     */
    public static Set<Long> getAcctIdsByFlexIds(Set<Long> flexIds, Long acctTableId, Long orgId, Long periodId) {
        // 查询科目开始
        QFilter periodIdFilter = new QFilter("id", "=", periodId);
        // The period must exist, because its end date is read without a null check; its end date
        // picks the account versions that are in force on that day.
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "enddate", new QFilter[]{periodIdFilter});
        Date endDate = period.getDate("enddate");

        // An account version counts when it starts on or before the period end and ends strictly
        // after it, so exactly one version per account is expected to match.
        QFilter dateFilter = new QFilter("startdate", "<=", endDate).and(new QFilter("enddate", ">", endDate));
        QFilter tableFilter = new QFilter("accounttable", "=", acctTableId);
        QFilter leafFilter = new QFilter("isleaf", "=", "1");
        QFilter assistFilter = new QFilter("checkitementry.asstactitem", "in", flexIds);
        // Only leaf accounts of the given account table that carry at least one of the assist
        // items are returned, filtered through the base-data visibility of orgId.
        QFilter accountViewFilter = tableFilter.and(leafFilter).and(assistFilter).and(dateFilter);

        DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData("bd_accountview", orgId, accountViewFilter, "id");
        Set<Long> acctIds = new HashSet<>();
        for (DynamicObject accountView : collection) {
            acctIds.add(accountView.getLong("id"));
        }

        return acctIds;
    }

    /**
     * 获取科目的余额方向 ，这里有可能是批量科目
     */
    public static Map<Long, Integer> getDCMap(List<BizReconPlanDetailModel> details) {
        // Collects the account ids of all details into one set so that a single query returns the
        // dc value of every account.
        Map<Long, Set<Long>> amountTypeMap = new HashMap<>(details.size());
        Set<Long> accts = new HashSet<>(details.size());
        Set<Long> amountTypeList = null;
        for (BizReconPlanDetailModel detail : details) {
            accts.addAll(detail.getAccountIds());
            amountTypeList = amountTypeMap.get(detail.getId());
            if (amountTypeList == null) {
                amountTypeList = new HashSet<>();
                amountTypeMap.put(detail.getId(), amountTypeList);
            }

            amountTypeList.addAll(detail.getAmountTypeList());
        }

        // The dc field of each account is read as an integer; setDc expects 1 or -1 here.
        DataSet dataSet = QueryServiceHelper.queryDataSet(ReconServiceHelper.class.getName(), "bd_accountview", "id,dc", new QFilter[]{new QFilter("id", "in", accts)}, null);

        // Accounts not found by the query have no entry, which setDc treats as debit.
        Map<Long, Integer> dcMap = Collections.synchronizedMap(new HashMap<>(16));
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            dcMap.put(row.getLong("id"), row.getInteger("dc"));
        }
        dataSet.close();

        return dcMap;
    }


    /**
     * Grouping the empty builder output with the same keys and aggregates as sumDataSet gives
     * callers the same column layout as a set with data, including the concatenated rules column.
     */
    private static DataSet buildEmptyBizDataSet(ReconciliationParamModel paramModel) {
        DataSetBuilder builder = Algo.create("FrmReconServiceHelper.sumDataSet")
                .createDataSetBuilder(FRMDataSetModel.getBizRowMeta(paramModel.getDataType()));
        DataSet sumDataSet = builder.build();
        sumDataSet = sumDataSet.groupBy(new String[] { "currency", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app",
                "assist6_app", "assist7_app", "assist8_app" }).agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "rule", "rules").sum("openingbalance_app").sum("debitamount_app")
                .sum("creditamount_app").sum("closingbalance_app").finish();

        return sumDataSet;
    }

    /**
     * 取数规则行转化为dataset
     */
    protected static DataSet getBizData(ReconciliationParamModel paramModel, List<BizDataParam> params, Long orgId, String appId, TaskInfo taskInfo,
                                        BizReconPlanDetailModel planDetailModel, AbstractCustomParamService customParamService,
                                        Boolean enablePlatformThreadPool, Map<String, Object> shardingInfo) {
        // Returns an empty but correctly shaped set when there is nothing to fetch. Otherwise one
        // worker per rule runs BizDataService, the caller blocks until all workers report, and the
        // cached results are unioned with any snapshot and summed.
        if (CollectionUtils.isEmpty(params) || !planDetailModel.isNeedQueryBiz()) {// 没有取数规则或者业务过滤查不到数据
            logger.info("没有取数规则行或者业务过滤查不到数据，不查业务数据直接返回。");
            return buildEmptyBizDataSet(paramModel);
        }

        // 存放业务数据查询服务实例list
        List<BizDataService> bizServiceInstances = new ArrayList<>(10);
        // 创建取数服务类实例
        for (BizDataParam param : params) {
            // The shared param objects are filled in with the org, app and assist layout of this
            // plan detail before each service is built, so each service sees the context of this
            // call.
            param.setAcctOrgID(orgId);
            param.setAppId(appId);
            param.setAssistIndexMap(planDetailModel.getBizAssistIndexMap());
            param.setAssistType(planDetailModel.getAssistType());
            if (planDetailModel.getBizBalanceSnapshotId() != null) {
                // With a balance snapshot the opening balance comes from the snapshot instead, so
                // counting the period-start rule as well would add the opening amount twice.
                if (BizDataTypeEnum.PeriodStart == param.getSourceConfig().getType()) {
                    // 期初余额从快照取数，跳过期初取数规则
                    continue;
                }
            }

            BizDataService service = new BizDataService(param, paramModel);
            service.setCustomParamService(customParamService);
            service.setShardingInfo(shardingInfo);
            bizServiceInstances.add(service);
        }

        // Workers increment this counter; the one that sees it reach listsize wakes the waiting
        // caller.
        AtomicInteger finishThreadCount = new AtomicInteger(0);
        final List<BizDataResult> resultList = new CopyOnWriteArrayList<>();

        // Fixed before any worker starts, so every worker compares against the same total.
        int listsize = bizServiceInstances.size();
        final Object lock = new Object();

        // 线程队列，限制同时执行的取数线程数
        final ArrayBlockingQueue<BizDataServiceThread> queue = new ArrayBlockingQueue<>(6);
        try {
            // The caller holds the lock for the whole submit loop, so a worker finishing early
            // blocks on the lock before notifying and cannot notify before the caller reaches
            // wait, which is what releases the lock.
            synchronized (lock) {
                // 创建并执行查询业务服务的多线程
                Iterator<BizDataService> ite = bizServiceInstances.iterator();
                while (ite.hasNext()) {
                    BizDataServiceThread t = new BizDataServiceThread(ite.next(), resultList, lock, listsize, finishThreadCount, queue, paramModel, planDetailModel.getId());

                    try {
                        // Blocking here does not deadlock, because workers leave the queue before
                        // they try to take the lock.
                        queue.put(t);
                        if (enablePlatformThreadPool) {
                            ThreadService.execute(t, TaskType.FRM_SUMMARY_BIZ);
                        } else {
                            threadPool.executeIncludeRequestContext(t);
                        }
                    } catch (InterruptedException e) {
                        logger.error(ThrowableHelper.toString(e));
                        String errorMsgTag = ThrowableHelper.toString(e);
                        AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null, new String[]{errorMsgTag, errorMsgTag});
                        // the worker never runs, so it is counted here or the wait below never ends
                        finishThreadCount.incrementAndGet();
                    }
                }
                // 等待所有取数线程完成
                while (finishThreadCount.get() < listsize) {
                    lock.wait();
                }
            }
        } catch (Throwable e) {
            logger.error(ThrowableHelper.toString(e));
            String errorMsgTag = ThrowableHelper.toString(e);
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null, new String[]{errorMsgTag, errorMsgTag});
        }

        Map<String, Integer> needQueryBasedataIndex = planDetailModel.getBizAssistIndexMap();

        DataSet balanceSnapshotDataSet = null;
        // The snapshot rows are built with the same assist index layout so they can be unioned
        // with the fetched rows.
        if (planDetailModel.getBizBalanceSnapshotId() != null) {
            logger.info("业务余额从快照取数,planEntryId = {},snapshotId = {}", planDetailModel.getId(), planDetailModel.getBizBalanceSnapshotId());
            BizPeriodSnapshot snapshot = BizPeriodSnapshotHelper.getSnapshotService().getSnapshotById(planDetailModel.getBizBalanceSnapshotId());
            balanceSnapshotDataSet = BizPeriodSnapshotHelper.buildSnapDataSet(paramModel, snapshot, needQueryBasedataIndex);
        }

        if (resultList.isEmpty() && balanceSnapshotDataSet == null) {
            // sumDataSet returns the empty shaped set for a null input, so the map argument is not
            // used on this path.
            return sumDataSet(null, paramModel, planDetailModel.getBalanceDc(), planDetailModel.getBizBalanceSnapshotId(), null, needQueryBasedataIndex);
        }

        Algo algo = Algo.create("BizDataService");

        // 需要查询基础资料的辅助项到缓存中查询
        Map<String, Set<Long>> needQueryBasedata = new HashMap<>(10);
        DataSet dataSet = null;

        // 从缓存转成dataset
        for (BizDataResult dataResult : resultList) {
            Map<String, Set<Long>> splitQueryBasedata = dataResult.getNeedQueryBasedata();
            ReconciliationUtil.mergeAssistMap(splitQueryBasedata, needQueryBasedata, 0L);

            String cacheId = dataResult.getResultCacheId();
            // Results without a cache id or with zero cached rows add nothing to the union.
            if (StringUtils.isEmpty(cacheId)) {
                continue;
            }
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            if (cacheDataSet.getRowCount() == 0) {
                continue;
            }
            DataSet ruleDataSet = cacheDataSet.toDataSet(algo, true);
            if (dataSet == null) {
                dataSet = ruleDataSet;
            } else {
                // Unions rely on every rule producing the same row layout.
                dataSet = dataSet.union(ruleDataSet);
            }
        }

        // 合并业务余额快照数据
        if (balanceSnapshotDataSet != null) {
            if (dataSet == null) {
                dataSet = balanceSnapshotDataSet;
            } else {
                dataSet = dataSet.union(balanceSnapshotDataSet);
            }
        }

        DataSet bizSumDataSet = sumDataSet(dataSet, paramModel, planDetailModel.getBalanceDc(), planDetailModel.getBizBalanceSnapshotId(), needQueryBasedata, needQueryBasedataIndex);
        return bizSumDataSet;
    }

    /**
     * 根据条件汇总dataSet
     */
    public static DataSet sumDataSet(DataSet dataSet, ReconciliationParamModel paramModel, BalanceDcEnum balanceDc,
                                     Long bizBalanceSnapshotId, Map<String, Set<Long>> needQueryBasedata, Map<String, Integer> needQueryBasedataIndex) {
        // A null input yields the empty shaped set. Otherwise rows are summed per currency and
        // assist values, base-data assist ids are replaced by master ids, and a second grouping
        // merges rows that now share the same ids.
        if (dataSet == null) {
            return buildEmptyBizDataSet(paramModel);
        }

        // The first grouping collapses rows of the same key and joins the distinct rule values
        // into one rules string.
        DataSet sumDataSet = dataSet.groupBy(new String[]{"currency", "assist1_app", "assist2_app", "assist3_app", "assist4_app", "assist5_app",
                "assist6_app", "assist7_app", "assist8_app"}).agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "rule", "rules").sum("openingbalance_app").sum("debitamount_app")
                .sum("creditamount_app").sum("closingbalance_app").finish();

        // needQueryBasedata must not be null on this path, since its size is read here.
        Set<String> groupByFields = new HashSet<>(needQueryBasedata.size());

        // 如果辅助项包含基础资料，需要在这里转id
        List<String> collectField = Arrays.stream(sumDataSet.getRowMeta().getFields()).map(Field::getName).collect(Collectors.toList());
        for (Map.Entry<String, Set<Long>> entry : needQueryBasedata.entrySet()) {
            Set<Long> idSet = entry.getValue();
            // An empty id set means this assist needs no conversion and the join is skipped.
            if (idSet.isEmpty()) {
                continue;
            }

            String key = entry.getKey();

            // Keys have the form type.entity: the first part decides between base data and
            // assistant data, the second names the entity to query.
            String[] keySplit = key.split("\\.");
            // 去掉空值占位的0
            idSet.remove(0L);
            DataSet baseDataAssistDataSet = null;
            // The key must have an entry in the index map, because a missing entry fails when
            // unboxed to int; with index 3 the column replaced is assist3_app.
            int assistIndex = needQueryBasedataIndex.get(key);
            String replaceField = "assist" + assistIndex + "_app";
            // 码值主数据值
            String bizAssistValExpr = String.format("case when basedatamid is null then %s else basedatamid end %s ", replaceField, replaceField);
            // 更新字段为码值id
            collectField.remove(replaceField);
            collectField.add(bizAssistValExpr);

            QFilter idFilter = new QFilter("id", "in", idSet);
            // For base data with a masterid field, ids map to master ids; without one an id maps
            // to itself. Assistant data always maps through bos_assistantdata_detail masterid.
            if (AssistDataType.isBaseDataType(keySplit[0])) {
                boolean containsMasterId = ReconciliationUtil.containsField(keySplit[1], "masterid");
                String selectFields = "id basdataid,id basedatamid";
                if (containsMasterId) {
                    // 有主数据版本号
                    selectFields = "id basdataid,masterid basedatamid";
                }
                baseDataAssistDataSet = QueryServiceHelper.queryDataSet("ALGO_GETMASTERID", keySplit[1], selectFields, new QFilter[]{idFilter}, null);
            } else {
                baseDataAssistDataSet = QueryServiceHelper.queryDataSet(ReconciliationUtil.class.getName(), "bos_assistantdata_detail", "id basdataid,masterid basedatamid", new QFilter[]{idFilter}, null);
            }
            // Left join keeps every summed row; each join replaces only one assist column and the
            // next key joins against this result.
            sumDataSet = sumDataSet.leftJoin(baseDataAssistDataSet).on(replaceField, "basdataid").select(collectField.toArray(new String[0])).finish();
            // 恢复原字段
            collectField.remove(bizAssistValExpr);
            collectField.add(replaceField);
        }

        // The grouping keys are always currency plus all eight business assist fields, whatever
        // the converted keys were.
        groupByFields.add("currency");
        groupByFields.addAll(Arrays.asList(BIZ_ASSIST_FIELDS));

        // 辅助为空的置成0
        sumDataSet = sumDataSet.updateFields(BIZ_ASSIST_FIELDS, BIZ_ASSIST_FIELDS_EXP);

        // Regrouping is needed because several version ids can now share one master id; the rules
        // strings are concatenated again with distinct values.
        sumDataSet = sumDataSet.groupBy(groupByFields.toArray(new String[0])).agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "rules", "rules").sum("openingbalance_app").sum("debitamount_app")
                .sum("creditamount_app").sum("closingbalance_app").finish();
        // 初始化不做余额计算
        if (!paramModel.isInit()) {
            if (bizBalanceSnapshotId != null) {
                // 期初来自快照，按期初推算期末
                sumDataSet = caclBalance(sumDataSet, balanceDc, true, false);
            } else {
                sumDataSet = caclBalance(sumDataSet, balanceDc, paramModel.isHasStart(), paramModel.isHasClose());
            }
        }

        return sumDataSet;
    }

    /**
     * Runs one BizDataService on a pool thread and reports completion back to getBizData through
     * the shared counter, queue, result list and lock.
     */
    static class BizDataServiceThread implements Runnable {
        private final ArrayBlockingQueue<BizDataServiceThread> queue;
        private BizDataService bizDataService;
        private List<BizDataResult> resultList;
        private final Object lock;
        /**
         * Total worker count of this batch, compared with the shared counter to decide who
         * notifies.
         */
        private final int listsize;
        private AtomicInteger finishThreadCount;
        private ReconciliationParamModel paramModel;
        private Long planDetailId;

        BizDataServiceThread(BizDataService bizDataService, List<BizDataResult> resultList, Object lock, int listsize, AtomicInteger finishThreadCount
                , ArrayBlockingQueue<BizDataServiceThread> queue, ReconciliationParamModel paramModel, final Long planDetailId) {
            this.bizDataService = bizDataService;
            this.resultList = resultList;
            this.lock = lock;
            this.listsize = listsize;
            this.finishThreadCount = finishThreadCount;
            this.queue = queue;
            this.paramModel = paramModel;
            this.planDetailId = planDetailId;
        }

        @Override
        public void run() {
            TaskInfo taskInfo = paramModel.getTaskInfo();
            String batchNo = taskInfo.getBatchNo();
            Long taskId = taskInfo.getId();
            Long start = System.currentTimeMillis();
            try {
                // On failure the task is marked as errored; the return still passes through
                // finally, so the counter, queue and notify steps run for failed workers too.
                bizDataService.execute();
            } catch (Throwable e) {
                logger.error(e);
                String errorMsgTag = ThrowableHelper.toString(e);
                AppCacheHelper.updateTaskStatusWithDB(batchNo, String.valueOf(taskId), ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null, new String[]{errorMsgTag, errorMsgTag});
                return;
            } finally {
                // Removing this worker frees a slot so the caller blocked in queue.put can submit
                // the next one.
                if (!queue.remove(this)) {
                }
                try {
                    // A result is added only when the service reports one; the list is
                    // copy-on-write so several workers can add at once.
                    if (bizDataService.hasResult()) {
                        BizDataResult dataResult = bizDataService.getDataResult();
                        resultList.add(dataResult);
                    }
                } catch (Throwable e) {
                    logger.error(ThrowableHelper.toString(e));
                    String errorMsgTag = ThrowableHelper.toString(e);
                    AppCacheHelper.updateTaskStatusWithDB(batchNo, String.valueOf(taskId), ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null, new String[]{errorMsgTag, errorMsgTag});
                }
                // Counted after its result is added, so the worker that sees the full total,
                // success or failure, knows every result is in.
                finishThreadCount.getAndIncrement();
                // Only the worker that sees the count equal to the total takes the lock and wakes
                // the caller; it waits for the lock until the caller is inside wait.
                if (listsize == finishThreadCount.get()) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }

                // Stage timing is recorded for every worker, including failed ones, using the rule
                // id of its service.
                TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.QUERY_BIZ_DATA.getValue()
                        , this.planDetailId, this.bizDataService.getRuleId(), start, System.currentTimeMillis());
            }
        }
    }

    /**
     * 计算业务的期初，借方发生，贷方发生，期末
     */
    protected static DataSet caclBalance(DataSet dataSet, BalanceDcEnum balanceDc, boolean hasStart, boolean hasEnd) {
        // Chooses one derived balance column from the direction and which balance is present:
        // DEBIT, and EMPTY (a detail without accounts, which setDc leaves at debit and the ledger
        // side keeps unsigned), use the debit formulas, CREDIT the credit formulas. When hasStart
        // is true the closing balance is computed; when only hasEnd is true the opening balance is
        // computed backwards, e.g. debit with closing 120, debit 30, credit 10 gives opening
        // 120 + 10 - 30 = 100.
        String[] updateExpr = null;
        if (BalanceDcEnum.DEBIT == balanceDc || BalanceDcEnum.EMPTY == balanceDc) {
            if (hasStart) {
                updateExpr = debit_updateEnd;
            } else if (hasEnd) {
                updateExpr = debit_updateStart;
            }
        } else {
            if (hasStart) {
                updateExpr = credit_updateEnd;
            } else if (hasEnd) {
                updateExpr = credit_updateStart;
            }
        }

        // With neither balance flagged no column is recomputed and the set is returned as it is.
        if (updateExpr != null) {
            dataSet = dataSet.updateField(updateExpr[0], updateExpr[1]);
        }
        return dataSet;
    }

    /**
     * 转换为缓存，同时计算耗时
     */
    public static String transferToCache(DataSet ds, Long taskId, Long planDetailID) {
        long cacheStart = System.currentTimeMillis();
        CacheHint cacheHint = new CacheHint();
        // Page size comes from the bos.billlist.pagesize setting, 100000 when it is not set.
        cacheHint.setPageSize(ConfigurationUtil.getInteger("bos.billlist.pagesize", 100000));
        // Two hours, i.e. 7200 seconds, after which the cached result may expire.
        int timeout = 2 * 60 * 60;
        cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
        String cacheId = ds.cache(cacheHint).getCacheId();
        // The variable now holds elapsed milliseconds rather than a start time.
        cacheStart = System.currentTimeMillis() - cacheStart;
        logger.info(String.format("taikId:%s,planDetailId:%s,CacheDataSet耗时：%s", taskId, planDetailID, cacheStart));
        return cacheId;
    }

    /**
     * Join dataSet dataSet
     */
    public static boolean joinDataSet(ReconciliationParamModel paramModel, BizReconPlanModel planModel, BizReconPlanDetailModel detailModel, DataSet bizDataSet, DataSet glDataSet, int reconTab) {

        // Returns whether the plan detail reconciles. When the data type asks for rows, they are
        // also cached under the task and plan detail.
        String cacheId = null;

        RowMeta bizRowMeta = bizDataSet.getRowMeta();
        List<String> bizFieldNames = Arrays.asList(bizRowMeta.getFieldNames());

        RowMeta glRowMeta = glDataSet.getRowMeta();
        List<String> glFieldNames = Arrays.asList(glRowMeta.getFieldNames());
        // 辅助项为null的转换为0
        for (int i = 1; i <= 8; i++) {
            String assistApp = "assist" + i + "_app";
            if (bizFieldNames.contains(assistApp)) {
                String expr = "case when " + assistApp + " is null then 0L else " + assistApp + " end";
                bizDataSet = bizDataSet.updateField(assistApp, expr);
            }

            String assistGl = "assist" + i + "_gl";
            if (glFieldNames.contains(assistGl)) {
                String expr = "case when " + assistGl + " is null then 0L else " + assistGl + " end";
                glDataSet = glDataSet.updateField(assistGl, expr);
            }
        }

        // 汇总dataSet的currency 都没的话用币别

        JoinDataSet dataSet = bizDataSet.fullJoin(glDataSet).on("currency", "currency_gl");

        DataSet joinDataSet = null;
        // Any tab value other than 1 reconciles at assist level and joins all eight assist pairs;
        // tab 1 matches on currency only and gives the ledger assist, glassgrps and account
        // columns nulls.
        if (reconTab != AssistTypeEnum.Acct.getValue()) {
            // 按辅助项逐一比
            dataSet = dataSet.on(BIZ_ASSIST_FIELDS[0], GL_ASSIST_FIELDS[0]).on(BIZ_ASSIST_FIELDS[1], GL_ASSIST_FIELDS[1])
                    .on(BIZ_ASSIST_FIELDS[2], GL_ASSIST_FIELDS[2]).on(BIZ_ASSIST_FIELDS[3], GL_ASSIST_FIELDS[3])
                    .on(BIZ_ASSIST_FIELDS[4], GL_ASSIST_FIELDS[4]).on(BIZ_ASSIST_FIELDS[5], GL_ASSIST_FIELDS[5])
                    .on(BIZ_ASSIST_FIELDS[6], GL_ASSIST_FIELDS[6]).on(BIZ_ASSIST_FIELDS[7], GL_ASSIST_FIELDS[7]);

            joinDataSet = dataSet.select(bizFieldArr, new String[]{"currency_gl", "assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl",
                    "assist6_gl", "assist7_gl", "assist8_gl", "openingbalance_gl", "debitamount_gl", "creditamount_gl", "closingbalance_gl", "glassgrps", "account"}).finish();
            // A ledger-only row has no business currency, so the ledger currency is copied into
            // the key column.
            joinDataSet = joinDataSet.updateField("currency", "case when currency is null then currency_gl else currency end");
        } else {
            joinDataSet = dataSet.select(accountFieldArr).finish();
            joinDataSet = joinDataSet.addNullField(new String[]{"assist1_gl", "assist2_gl", "assist3_gl", "assist4_gl", "assist5_gl",
                    "assist6_gl", "assist7_gl", "assist8_gl", "glassgrps", "account"});
        }

        // Amounts missing because of the full join become 0 so that differences and status are
        // computed numerically.
        joinDataSet = joinDataSet.updateFields(amountFields, initAmountExp);

        // 业务辅助项为空时置0
        joinDataSet = joinDataSet.updateFields(BIZ_ASSIST_FIELDS, BIZ_ASSIST_FIELDS_EXP);

        // 总账辅助项为空或为0时取业务辅助项
        joinDataSet = joinDataSet.updateFields(GL_ASSIST_FIELDS, GL_ASSIST_FIELDS_EXP);

        String[] allFields = null;
        // 是否是初始化方案
        boolean init = paramModel.isInit();
        // Initialisation keeps only opening balances, so the final columns and the status rule
        // both depend on this flag.
        if (init) {
            allFields = initAllFieldArr;
        } else {
            allFields = allFieldArr;
        }

        joinDataSet = joinDataSet.select(allFields);
        joinDataSet = joinDataSet.addNullField("status");

        if (init) {
            // In initialisation a row passes (1) only when the opening balances are equal; any
            // difference gives 0.
            joinDataSet = joinDataSet.updateField("status", "case when init_diff <> 0 then 0 else 1 end");
        } else {
            // In a normal run the status expression comes from the balance basis chosen on the
            // plan detail.
            joinDataSet = joinDataSet.updateField("status", ReconciliationAmountTypeUtil.getBalanceExpr(detailModel.getBalanceBasis()));
        }

        boolean api = paramModel.isApi();

        boolean reconEqual = true;
        // 对账结果
        if (DataTypeEnum.OnlyStatus == paramModel.getDataType()) {
            if (joinDataSet.hasNext()) {
                // Looking for one row with status 0 is enough to know the detail does not
                // reconcile.
                DataSet resultDataSet = joinDataSet.executeSql("select status where status = 0 limit 1");
                if (resultDataSet.hasNext()) {
                    reconEqual = false;
                    if (!init) {
                        // Outside initialisation, an unbalanced result still counts as passed only
                        // for API calls whose detail is not closeParam: api true with closeParam
                        // false gives true, every other combination gives false.
                        reconEqual = api && isEqual(reconEqual, detailModel.isCloseParam());
                    }
                    ReconcilationResultEnum reconcilationResult = reconEqual ? ReconcilationResultEnum.Pass : ReconcilationResultEnum.fail;
                    TaskStatusEnum taskStatusEnum = null;
                    // A finished status is set only for a failed result; a passed result leaves
                    // the task status argument null.
                    if (!reconEqual) {
                        taskStatusEnum = TaskStatusEnum.FINISHED;
                    }
                    AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId() + "", reconcilationResult, null, taskStatusEnum, null, null);
                }
                resultDataSet.close();
            }
            joinDataSet.close();

        } else if (DataTypeEnum.NotDetail == paramModel.getDataType() || DataTypeEnum.SUMMARY_API == paramModel.getDataType()) {// 汇总一行
            // No rows on either side count as a pass, and nothing is cached.
            if (!joinDataSet.hasNext()) {
                AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId() + "", ReconcilationResultEnum.Pass, null, null, null, null);
                return true;
            }

            // The status query runs on a copy so joinDataSet can still be filtered and cached
            // afterwards.
            DataSet resultDataSet = joinDataSet.copy().executeSql("select status where status = 0 limit 1");
            if (resultDataSet.hasNext()) { // 对账不平
                reconEqual = false;
                if (!init) {
                    reconEqual = api && isEqual(reconEqual, detailModel.isCloseParam());
                }
            }
            resultDataSet.close();
            ReconcilationResultEnum reconcilationResult = reconEqual ? ReconcilationResultEnum.Pass : ReconcilationResultEnum.fail;
            AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId() + "", reconcilationResult, null, null, null, null);
            boolean showZeroRow = paramModel.isShowZeroRow();
            // Dropping zero rows happens after the pass or fail outcome is decided, so hidden rows
            // still affect the result.
            if (!showZeroRow) {
                // 不显示发生额全为0行
                joinDataSet = filterAllZeroAmountRow(joinDataSet, planModel.getReconAmountType(), paramModel.isInit());
            }
            // Adds two constant columns holding the tab value and plan detail id, so cached rows
            // can be traced back to their plan detail.
            joinDataSet = joinDataSet.addFields(new String[]{reconTab + "", detailModel.getId() + ""}, new String[]{"assisttype", "plandetailid"});

            // 存储对账结果
            ReconDataTypeEnum reconDataTypeEnum = paramModel.getReconDataTypeEnum();
            // In DIFF mode the rows are cached only when the detail fails; any other mode always
            // caches them.
            boolean onlyDiff = ReconDataTypeEnum.DIFF == reconDataTypeEnum && !reconEqual;
            boolean allData = ReconDataTypeEnum.DIFF != reconDataTypeEnum;
            if (allData || onlyDiff) {// 对账结果放入缓存
                cacheId = transferToCache(joinDataSet, paramModel.getTaskInfo().getId(), detailModel.getId());
                AppCacheHelper.putTaskCache(paramModel.getTaskInfo().getId() + "", detailModel.getId() + "", cacheId);
            }
        }
        return reconEqual;
    }

    /**
     * 过滤全部为0的对账结果
     */
    private static DataSet filterAllZeroAmountRow(DataSet joinDataSet, ReconAmountTypeEnum reconAmountType, boolean init) {
        // Keeps a row when any amount that belongs to the chosen amount type is non-zero on either
        // side; nulls count as zero. In initialisation only init_app and init_gl are checked,
        // which exist only in the initialisation column set.
        joinDataSet = joinDataSet.filter(new FilterFunction() {

            private static final long serialVersionUID = -1332890960866532784L;

            public boolean test(Row row) {
                boolean show = false;
                if (init) {// 初始化取初始化发生额字段
                    BigDecimal init_app = row.getBigDecimal("init_app") == null ? BigDecimal.ZERO : row.getBigDecimal("init_app");
                    BigDecimal init_gl = row.getBigDecimal("init_gl") == null ? BigDecimal.ZERO : row.getBigDecimal("init_gl");

                    show = BigDecimal.ZERO.compareTo(init_app) != 0 || BigDecimal.ZERO.compareTo(init_gl) != 0;
                } else {
                    BigDecimal openingbalance_app = row.getBigDecimal("openingbalance_app") == null ? BigDecimal.ZERO : row.getBigDecimal("openingbalance_app");
                    BigDecimal debitamount_app = row.getBigDecimal("debitamount_app") == null ? BigDecimal.ZERO : row.getBigDecimal("debitamount_app");
                    BigDecimal creditamount_app = row.getBigDecimal("creditamount_app") == null ? BigDecimal.ZERO : row.getBigDecimal("creditamount_app");
                    BigDecimal closingbalance_app = row.getBigDecimal("closingbalance_app") == null ? BigDecimal.ZERO : row.getBigDecimal("closingbalance_app");

                    BigDecimal openingbalance_gl = row.getBigDecimal("openingbalance_gl") == null ? BigDecimal.ZERO : row.getBigDecimal("openingbalance_gl");
                    BigDecimal debitamount_gl = row.getBigDecimal("debitamount_gl") == null ? BigDecimal.ZERO : row.getBigDecimal("debitamount_gl");
                    BigDecimal creditamount_gl = row.getBigDecimal("creditamount_gl") == null ? BigDecimal.ZERO : row.getBigDecimal("creditamount_gl");
                    BigDecimal closingbalance_gl = row.getBigDecimal("closingbalance_gl") == null ? BigDecimal.ZERO : row.getBigDecimal("closingbalance_gl");

                    // Each case checks only the amounts of its own type, e.g. DEBIT keeps a row
                    // with debit 0 on both sides but credit 50 out of the result. An amount type
                    // without a case drops every row, because show stays false.
                    switch (reconAmountType) {
                        case DEBIT_CREDIT_CLOSE:
                            show = BigDecimal.ZERO.compareTo(openingbalance_app) != 0 || BigDecimal.ZERO.compareTo(debitamount_app) != 0
                                    || BigDecimal.ZERO.compareTo(creditamount_app) != 0 || BigDecimal.ZERO.compareTo(closingbalance_app) != 0
                                    || BigDecimal.ZERO.compareTo(openingbalance_gl) != 0 || BigDecimal.ZERO.compareTo(debitamount_gl) != 0
                                    || BigDecimal.ZERO.compareTo(creditamount_gl) != 0 || BigDecimal.ZERO.compareTo(closingbalance_gl) != 0;
                            break;
                        case DEBIT_CREDIT:
                            show = BigDecimal.ZERO.compareTo(debitamount_app) != 0 || BigDecimal.ZERO.compareTo(creditamount_app) != 0
                                    || BigDecimal.ZERO.compareTo(debitamount_gl) != 0 || BigDecimal.ZERO.compareTo(creditamount_gl) != 0;
                            break;
                        case DEBIT:
                            show = BigDecimal.ZERO.compareTo(debitamount_app) != 0 || BigDecimal.ZERO.compareTo(debitamount_gl) != 0;
                            break;
                        case CREDIT:
                            show = BigDecimal.ZERO.compareTo(creditamount_app) != 0 || BigDecimal.ZERO.compareTo(creditamount_gl) != 0;
                            break;
                        default:
                            break;
                    }
                }

                return show;
            }
        });
        return joinDataSet;
    }

    /**
     * Only changes a failed result: closeParam keeps it failed, otherwise it becomes passed. A
     * passed input is returned unchanged.
     */
    private static boolean isEqual(boolean reconEqual, boolean closeParam) {
        if (!reconEqual) {// 对账不平
            if (closeParam) {
                reconEqual = false;// 强比
            } else {
                reconEqual = true;// 弱比
            }
        }
        return reconEqual;
    }

    /**
     * 设置借贷方向
     */
    public static void setDc(BizReconPlanDetailModel planDetailModel, Map<Long, Integer> dcMap) {
        // When the detail has no direction and at least one account, the direction is taken from
        // the first account returned by the set's iterator; accounts missing from dcMap default to
        // 1, i.e. debit.
        BalanceDcEnum balanceDc = planDetailModel.getBalanceDc();
        Set<Long> accountIds = planDetailModel.getAccountIds();
        BigDecimal dcBigDecimal = BigDecimal.ONE;
        int dc = 0;

        // When the direction is EMPTY and there are no accounts, dc stays at the default of one.
        if (BalanceDcEnum.EMPTY == balanceDc && accountIds.size() > 0) {
            Long accountId = accountIds.iterator().next();
            dc = dcMap.get(accountId) == null ? 1 : dcMap.get(accountId);
            dcBigDecimal = new BigDecimal(dc);
            // The result of getEnum is overwritten below for 1 and -1, so it only remains for
            // other dc values.
            balanceDc = BalanceDcEnum.getEnum(String.valueOf(dcBigDecimal));
            planDetailModel.setBalanceDc(balanceDc);
            if (-1 == dc) {
                planDetailModel.setBalanceDc(BalanceDcEnum.CREDIT);
            } else if (1 == dc) {
                planDetailModel.setBalanceDc(BalanceDcEnum.DEBIT);
            }
        } else if (BalanceDcEnum.EMPTY != balanceDc) {
            // 转换成bigdecimal类型
            dcBigDecimal = ReconciliationUtil.getBalanceDc(balanceDc);
        }
        // The dc value is always written back, so callers can read it from the detail after this
        // call.
        planDetailModel.setDc(dcBigDecimal);
    }
}
