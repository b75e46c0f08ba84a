/*
 * Reconciles business documents against general-ledger vouchers at entry level for one accounting
 * org, period and book, and caches the resulting detail rows and summary amounts for a
 * reconciliation task. execute runs prepare, which has to call getDataRule, getAllLeafAccts,
 * initComDapFilters and getSelectField in that order because each step fills fields the next one
 * reads. If prepare throws, the task is marked in error and closed out. innerExecute walks the
 * rule params grouped by entity and, for each group, starts one DetailTask per param on a thread
 * pool and waits on a latch. Each task queries business rows and relation rows, reads cached
 * voucher rows, and handleRelationMulTo1 merge-joins them by voucher id into hand-bill, equal and
 * not-equal rows, including one-bill-to-many-voucher cases. All row builders write a fixed
 * positional layout from detailRowMeta, and a remaining-row count kept per task in the app cache
 * caps how many detail rows are produced.
 */
package kd.fi.frm.mservice.impl.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistDataType;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.common.enums.DetailDcEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconDiffSummeryModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.RelationParam;
import kd.fi.frm.common.relation.RelationServiceAdaptor;
import kd.fi.frm.common.relation.RelationTypeEnum;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.FrmRowUtil;
import kd.fi.frm.common.util.MapUtil;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.AssistMappingUtil;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.gldata.DetailDataFormat;
import kd.fi.frm.mservice.gldata.ReconDetailRelationRepair;
import kd.fi.frm.mservice.impl.AbstractReconciliationService;
import kd.fi.frm.mservice.impl.BizShardingHelper;
import kd.fi.frm.mservice.impl.ReconServiceHelper;
import kd.fi.frm.mservice.model.BizShardingCfg;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptBizDataQueryService;

class AbstractDetailService extends AbstractReconciliationService {

	protected static final Log logger = LogFactory.getLog(AbstractDetailService.class);

	/**
	 * Shared by every instance: three worker threads run DetailTask jobs whenever the platform
	 * thread pool parameter is off, so at most three rule params run at once on this path, however
	 * many services are active.
	 */
	public static final ThreadPool DETAIL_THREAD_POOL = ThreadPools.newFixedThreadPool("frm-abstractdetailservice", 3);
	/**
	 * 明细表不平衡，返回明细数量限制
	 */
	protected static final int DETAIL_LIMIT = ConfigurationUtil.getInteger("prop.fi.ai.recon.detaillimit", 1000);
	/**
	 * 多对多缓存key
	 */
	public static final String MUL_TO_MUL_CACHE_KEY_SUFFIX = "mul2mul";

	/**
	 * Defaults for the business-side slots of a detail row that has no bill; fillBillValues copies
	 * the first fourteen entries into slots 0 to 13.
	 */
	private static Object[] noBillArray = new Object[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, "", 0L, "", -1,
			BigDecimal.ZERO };
	/**
	 * Defaults for voucher-side slots 15 to 18 (account, voucher id, direction, amount, in the
	 * order fillVchValues writes them) for rows without a voucher; -1 is the same no-direction
	 * value that fillVchValues tests for.
	 */
	private static Object[] noVchArray = new Object[] { 0L, "", -1, BigDecimal.ZERO };

	/**
	 * Request for one accounting org, period, book type and account table; the constructor
	 * overwrites its currency from the caller's model.
	 */
	protected RelationDataParam3 param;
	/**
	 * Business data params that passed the dimension check in getDataRule; its size sets the
	 * task's total steps and progressStep.
	 */
	protected final List<BizDataParam> ruleParams = new ArrayList<>();
	/**
	 * Voucher query filters built by initComDapFilters; getSelectField may then append an entry
	 * direction filter, so it has to run afterwards.
	 */
	protected List<QFilter> comDapFilters = new ArrayList<>();
	/**
	 * 反向检索过滤器
	 */	
	protected List<QFilter> reverseVchFilters = new ArrayList<>();
	/**
	 * 反向检索关系数据
	 */
	Set<Long> reverseRelationVchIds = new HashSet<>();
	/**
	 * Leaf account ids filled by getAllLeafAccts; prepare fills the set before initComDapFilters
	 * puts it into the account filter.
	 */
	protected Set<Long> acctIdSet = new HashSet<>();
	/**
	 * ruleParams keyed by entity key; innerExecute runs one parallel batch of tasks per key.
	 */
	protected Map<String, List<BizDataParam>> group = new HashMap<>();
	/**
	 * Voucher select list chosen by getSelectField; it always ends with billstatus and is just
	 * ',billstatus' for detail types that method does not handle.
	 */
	protected String selector = "";
	/**
	 * Filter for a nonzero debit or credit on voucher entries, set by getSelectField; it stays
	 * null when the plan's amount type carries no direction.
	 */
	protected QFilter handVchDcFilter = null;
	protected String orgName = "";
	protected QFilter periodFilter = null;
	/**
	 * Share of progress per rule param out of 80, e.g. three params give floor(80/3) = 26.
	 */
	protected int progressStep = 0;
	protected FrmLogger frmLogger;
	protected BizReconPlanDetailModel detailModel;
	/**
	 * Union, across all entity groups in innerExecute, of the voucher ids that relation rows
	 * matched to business rows.
	 */
	protected Set<Long> allRelateVchIds = new HashSet<>(16);

	/**
	 * True only once prepare has returned normally; execute closes the task while it is false.
	 */
	protected boolean prepared = false;

	/**
	 * Built from the plan's custom parameters in getDataRule and handed to each BizDataService
	 * that a DetailTask creates.
	 */
	private AbstractCustomParamService customParamService;
	protected DynamicObject bizAppRefGlConfig;
	/**
	 * True when the GL app config's vchidtype is '2'; relation rows are then rewritten by
	 * handleStrVchId before matching.
	 */
	protected boolean isVchIdStr;
	protected DynamicObject bizAppConfig;

	/**
	 * 索引对应凭证缓存
	 */
	protected Map<Long, Object> indexVchMap = new HashMap<>();

	/**
	 * Lookup used by handleStrVchId to turn a string voucher id into a numeric index; ids missing
	 * from it get negative placeholders.
	 */
	protected Map<Object, Long> vchIndexMap = new HashMap<>();

	/**
	 * Set in prepare; the create and fill helpers below address slots 0 to 26 of this layout by
	 * index.
	 */
	private RowMeta detailRowMeta;

	/**
	 * Filled by innerExecute; before that runs the set is empty.
	 */
	public Set<Long> getAllRelateVchIds() {
		return allRelateVchIds;
	}

	/**
	 * Currency is copied onto param first because buildParam reads it back from param when it
	 * builds the new paramModel.
	 */
	public AbstractDetailService(RelationDataParam3 param, ReconciliationParamModel paramModel) {
		param.setCurrency(paramModel.getCurrency());
		this.param = param;
		buildParam(paramModel);
		ReconciliationUtil.initFrmLoggerCache(paramModel.getFrmLogger());
	}

	@Override
	public void execute() {
		// If prepare throws, prepared stays false, the error text is written into the task status
		// in cache and database, and the block below still closes the task; on success this method
		// does nothing more.
		try {
			prepared = prepare();
		} catch (Throwable tx) {
			logger.error("明细对账prepare", tx);
			String errorMsgTag = ThrowableHelper.toString(tx);
			AppCacheHelper.updateTaskStatusWithDB(paramModel.getTaskInfo().getBatchNo(),
					String.valueOf(paramModel.getTaskInfo().getId()), ReconcilationResultEnum.error, null,
					TaskStatusEnum.ERROR, null, new String[] { errorMsgTag, errorMsgTag });
		}
		// Reached only after prepare threw, since prepare otherwise returns true; the task is
		// marked finished in the cache and in the database.
		if (!prepared) {
			// the cached task carries the error recorded above; the in-memory one does not
			String cached = AppCacheHelper.getTaskCache(paramModel.getTaskInfo().getBatchNo(), String.valueOf(paramModel.getTaskInfo().getId()));
			TaskInfo taskInfo = cached == null ? paramModel.getTaskInfo() : SerializationUtils.deSerializeFromBase64(cached);
			taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
			AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(),
					SerializationUtils.serializeToBase64(taskInfo));
			// planModel is still null when the failure happened before getDataRule found a plan,
			// and the plan update is then skipped; a missing data rule is recorded as 0.
			if (planModel != null) {
				// 更新方案和规则组
				TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(),
						dataRule == null ? 0L : dataRule.getLong("id"), taskInfo.getGlAppCfgId());
			}
			TaskDao.finishTask(taskInfo.getId(), taskInfo.getCode());
		}
	}

	/**
	 * Passes only the count to the task status update; the result, status and message arguments
	 * are all null.
	 */
	protected void calcProgress(int count, TaskInfo taskInfo) {
		AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null, null, null,
				count, null);
	}

	/**
	 * Builds a fresh detail-type paramModel from param plus selected fields of srcModel; the
	 * analyze-mode voucher, bill and rule ids are copied only when srcModel is in analyze mode.
	 */
	private void buildParam(ReconciliationParamModel srcModel) {
		paramModel = new ReconciliationParamModel();
		paramModel.setAccountIds(param.getAccountIds());
		paramModel.setDataType(DataTypeEnum.Detail);
		paramModel.setInit(false);
		paramModel.setPeriodId(param.getPeriodid());
		paramModel.setBookTypeId(param.getAcctBookTypeID());
		paramModel.setLocalCurrency(srcModel.isLocalCurrency());
		// The org id list holds just the accounting org; DetailTask later reads its first element.
		paramModel.getOrgIds().add(param.getAcctOrgID());
		paramModel.setCurrency(param.getCurrency());
		paramModel.setAccountTable(param.getAccountTableId());
		if (srcModel.isAnalyzeMode()) {
			paramModel.setAnalyzeBillId(srcModel.getAnalyzeBillId());
			paramModel.setAnalyzeVoucherId(srcModel.getAnalyzeVoucherId());
			paramModel.setAnalyzeRuleIds(srcModel.getAnalyzeRuleIds());
			paramModel.setPrintDataSet(srcModel.getPrintDataSet());
			paramModel.setAnalyzeMode();
		}
		paramModel.setTaskInfo(srcModel.getTaskInfo());
		paramModel.setDetailTypeEnum(srcModel.getDetailTypeEnum());
		paramModel.setBizOrgIds(srcModel.getBizOrgIds());
		paramModel.setPlanDetailId(srcModel.getPlanDetailId());
		paramModel.setBizAssistTable(srcModel.getBizAssistTable());
		paramModel.setAssist(srcModel.getAssist());
		paramModel.setCustomParam(srcModel.getCustomParam());
		paramModel.setAssistTypeEnum(srcModel.getAssistTypeEnum());
		frmLogger = srcModel.getFrmLogger();
	}

	/**
	 * Collects candidate account ids and expands them through
	 * ReconciliationUtil.getDetailAccountId into leaf account ids and master ids, writing into the
	 * two sets passed in.
	 */
	protected void getAllLeafAccts(Set<Long> acctIdSet, Set<Long> acctMasterSet) {
		Set<Long> accountIds = new HashSet<>(10);
		// With no explicit accounts, the parameter frm_acct_assistid_enable picks between the
		// assist-config lookup and the lookup by assist types; both read detailModel or planModel,
		// so getDataRule must have run first.
		if (param.getAccountIds() == null || param.getAccountIds().isEmpty()) {
			boolean getAcctByAssistIdEnable = FaBillParamUtils.getBooleanValue(0L, "frm_acct_assistid_enable");
			if (getAcctByAssistIdEnable) {
				accountIds = ReconServiceHelper.getAcctIdsByAssistConfig(detailModel.getAsstTypeCondList(),
						planModel.getAccoutTableId(), planModel.getOrgId(), paramModel.getPeriodId());
			} else {
				// 获取所有按辅助核算维度查询的对账方案
				List<String> assistTypeList = new ArrayList<>(10);
				// Assist types come from the keys of the request's assist map, falling back to the
				// plan detail's assist account types when that map is null or empty.
				if (param.getAssistMap() != null && param.getAssistMap().size() > 0) {
					assistTypeList.addAll(param.getAssistMap().keySet());
				} else {
					assistTypeList.addAll(detailModel.getAssistAcctTypeList());
				}
				accountIds = ReconServiceHelper.getAcctIds(assistTypeList, param.getAccountTableId(),
						param.getAcctOrgID(), param.getPeriodid());
			}
		} else {
			accountIds.addAll(param.getAccountIds());
		}
		ReconciliationUtil.getDetailAccountId(param.getAcctOrgID(), param.getAccountTableId(), param.getPeriodid(),
				accountIds, acctIdSet, acctMasterSet);
	}

	/**
	 * Loads the plan, data rule and plan detail, builds the business data params, keeps those
	 * whose dimensions cover the requested business assist keys, and collects sharding params per
	 * entity.
	 */
	protected void getDataRule() {
		planModel = ReconciliationUtil.getPlanModel(param.getAcctBookTypeID(), param.getAcctOrgID(), param.getAppId(),
				param.getPeriodid(), paramModel.getPlanDetailId());
		// No plan for this book type, org, app and period ends preparation with the noExecPlan
		// message.
		if (planModel == null) {
			throw new KDBizException(ReconcilationResultEnum.noExecPlan.getName());
		}
		dataRule = ReconciliationUtil.getDataRule(planModel.getRuleId(), planModel.getReconAmountType());
		CustomParamUtil.setCustomParam(paramModel, dataRule);
		Map<Object, DynamicObject> commonFilterMap = ReconciliationParmUtil.getAllCommonFilter();
		initFunctionPk(param.getAcctOrgID(), commonFilterMap);
		detailModel = ReconciliationUtil.getDetailModel(planModel, param.getId());
		ReconciliationUtil.planDetailAssist(detailModel, param.getAcctOrgID(), paramModel.getCurrency(),
				paramModel.getBookTypeId());
		customParamService = CustomParamUtil.paramConversion(paramModel, detailModel, param);
		param.setAssistValueRange(detailModel.getAssistValueRange());
		List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(detailModel, dataRule,
				detailModel.getAmountTypeList(), paramModel, param.getAcctOrgID(), planModel.getReconAmountType());
		boolean needQuery = true;
		String bizAssistTable = paramModel.getBizAssistTable();
		List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>(8);
		AssistTypeEnum assistType = detailModel.getAssistType();
		// For account assist, the business assist map comes from the serialized assist table when
		// that gives a non-empty map, else from the plan detail's business filter map.
		if (AssistTypeEnum.Acct == assistType) { // 科目辅助核算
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
			Map<String, Set<Long>> assistQueryMap = new HashMap<>(8);
			// Other assist types pass the first param's business assist maps as input;
			// getAssistQueryMap fills assistQueryMap and returns whether business data still needs
			// querying, which is then set on every param.
			List<Map<String, Set<Long>>> tmpBizAssistMapList = (params.size() == 0) ? new ArrayList<>(0)
					: params.get(0).getBizAssistIdSetMapList();
			needQuery = AssistMappingUtil.getAssistQueryMap(paramModel.getTaskInfo().getOrgId(),
					detailModel.getAssistDataMapping(), bizAssistTable, paramModel.getAssist(), tmpBizAssistMapList,
					assistQueryMap);
			bizAssistIdSetMapList.add(assistQueryMap);
		}
		Map<String, List<Map<String, Object>>> shardingParamsMap = new HashMap<>(8);

		String appNumber = dataRule.getString("bizapp.number");
		Map<String, BizShardingCfg> shardingCfgMap = BizShardingHelper.getShardingCfg(appNumber);
		Set<String> shardingEntityKeys = shardingCfgMap.keySet();

		for (BizDataParam bizParam : params) {
			bizParam.setNeedQueryBiz(needQuery);
			bizParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
			boolean contains = false;
			BizDataSourceConfig config = bizParam.getSourceConfig();
			// 如果辅助维度对应的业务辅助核算维度在业务数据中， 才会获取该业务数据
			if (config.getDimPropMap().keySet().containsAll(param.getBizAssistMap().keySet())) {
				contains = true;
			}
			if (contains) {
				bizParam.setSourceConfig(config);
				ruleParams.add(bizParam);

				String entityKey = bizParam.getEntityKey();
				// Only entities listed in the app's sharding config contribute sharding params.
				if (!shardingEntityKeys.contains(entityKey)) {
					continue;
				}
				BizDataSourceConfig sourceConfig = bizParam.getSourceConfig();
				String periodField = sourceConfig.getPeriodField();
				String bizDateField = sourceConfig.getBizDateField();
				// Sharding uses the period field when the source config has one, else the business
				// date field.
				String timeFieldName = StringUtils.isEmpty(periodField) ? bizDateField : periodField;
				Map<String, Object> shardingParam = BizShardingHelper.getShardingParam(paramModel,
						bizParam.getAppNumber(), entityKey, timeFieldName);
				shardingParamsMap.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(shardingParam);
			}
		}
		// 分组
		group = ruleParams.stream().collect(Collectors.groupingBy(BizDataParam::getEntityKey));
		// Resets the cached task progress to zero out of ruleParams.size() steps; with no params
		// the cache is left as it was.
		if (ruleParams.size() > 0) {
			TaskInfo taskInfo = paramModel.getTaskInfo();
			String taskId = String.valueOf(taskInfo.getId());
			String batchNo = taskInfo.getBatchNo();
			String taskCache = AppCacheHelper.getTaskCache(batchNo, taskId);
			TaskInfo taskCacheInfo = SerializationUtils.deSerializeFromBase64(taskCache);
			taskCacheInfo.setExedStep(0);
			taskCacheInfo.setPercent(0);
			taskCacheInfo.setTotalStep(ruleParams.size());
			AppCacheHelper.putTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString(),
					SerializationUtils.serializeToBase64(taskCacheInfo));
		}
		// Sharding info is computed once here and read by every DetailTask through the inherited
		// field.
		if (shardingParamsMap.size() > 0) {
			long start = System.currentTimeMillis();
			shardingInfo = BizShardingHelper.getShardingInfo(shardingParamsMap, shardingCfgMap);
			logger.info("Get shardingInfo cost:{}", System.currentTimeMillis() - start);
		}
	}

	/**
	 * Runs the setup steps in a fixed order and returns true, or throws; getSelectField comes
	 * after initComDapFilters because both add to comDapFilters.
	 */
	@Override
	protected boolean prepare() throws Exception {
		// 科目的主数据id
		Set<Long> acctMasterSet = new HashSet<>(16);
		// 第一步： 获取所有的 对账方案 & 规则组
		getDataRule();

		// 第二步：获取所有核算科目对应的明细科目id
		getAllLeafAccts(acctIdSet, acctMasterSet);
		
		// Needs acctIdSet from the step above for its account filter.
		initComDapFilters();
		this.bizAppConfig = RptBizAppConfigServiceHelper.getBizAppConfig(planModel.getAppId());
		// When there is no app config, or it does not enable reverse retrieval, voucher ids
		// already retrieved by downstream relations are loaded with reverseVchFilters.
		boolean reverse = bizAppConfig != null && bizAppConfig.getBoolean("reverse");
		if (!reverse) {
			reverseRelationVchIds = RelationServiceAdaptor.getReverRelation(frmLogger, reverseVchFilters);
		}
		Map<String, Set<Long>> assistMap = param.getAssistMap();
		if (!CollectionUtils.isEmpty(assistMap)) {
			Map<String, Set<Long>> bizAssistMap = param.getBizAssistMap();
			// Business assist values are merged with the request's assist map only when both maps
			// are non-empty.
			if (bizAssistMap != null && bizAssistMap.size() > 0) {
				ReconciliationUtil.mergeAssistMap(bizAssistMap, assistMap, 0L);
			}
		}

		getSelectField();
		Map<Long, String> orgNameMap = DetailDataFormat.getAllOrgName(paramModel);
		// Takes the first org name found; an empty map would make next() throw
		// NoSuchElementException.
		orgName = orgNameMap.entrySet().iterator().next().getValue();
		// With no rule params the division gives infinity, and the int cast turns that into
		// Integer.MAX_VALUE.
		progressStep = (int) Math.floor(80.0d / ruleParams.size());
		ReconciliationUtil.initSysParam(paramModel, null);// 初始化平台参数
		if (param.isExport()) {
			String taskId = String.valueOf(paramModel.getTaskInfo().getId());
			// Export mode starts with the DETAIL_NOT_ALL flag for this task set to false.
			AppCacheHelper.putResultCache("DETAIL_NOT_ALL:" + taskId, Boolean.FALSE);
		}
		bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
		final TaskInfo taskInfo = paramModel.getTaskInfo();
		// Without a GL reference config, the GL config id on the task is left as it was and
		// voucher ids are treated as numeric.
		if (bizAppRefGlConfig != null) {
			taskInfo.setGlAppCfgId(bizAppRefGlConfig.getLong("id"));
			isVchIdStr = "2".equals(bizAppRefGlConfig.getString("vchidtype"));
		}

		detailRowMeta = FRMDataSetModel.getDetailRelateRowMeta();
		// Records the plan, the data rule (0 when absent) and the GL config id on the task.
		TaskDao.updateTaskReconPlan(taskInfo.getId(), planModel.getId(), dataRule == null ? 0L : dataRule.getLong("id"),
				taskInfo.getGlAppCfgId());

		// 是否使用平台线程池
		enablePlatformThreadPool = FaBillParamUtils.getBooleanValue(0L, "frm_enable_platform_threadpool");
		return true;
	}

	/**
	 * @description 组装财务数据过滤条件
	 */
	protected void initComDapFilters() {
		// Adds both an entry-level and a header-level org filter; reverseVchFilters gets the
		// entry-level one plus the account, assist group, period and analyze voucher filters, but
		// no book type or currency filter.
		QFilter orgFilter = new QFilter("entries.eorg", "=", param.getAcctOrgID());// 核算组织
		QFilter vchOrgFilter = new QFilter("org", "=", param.getAcctOrgID());// 核算组织
		comDapFilters.add(orgFilter);
		comDapFilters.add(vchOrgFilter);
		// 禁用反向检索时，过滤被下游检索凭证
		reverseVchFilters.add(orgFilter);

		// 过滤账簿
		QFilter bookTypeFilter = new QFilter("booktype", "=", param.getAcctBookTypeID());
		comDapFilters.add(bookTypeFilter);

		// 分录过滤科目
		QFilter acctFilter = new QFilter("entries.account.id", "in", acctIdSet);
		comDapFilters.add(acctFilter);
		reverseVchFilters.add(acctFilter);

		// The assist group filter is added only when the request carries assist group ids; an
		// empty set adds no assist restriction.
		boolean hasAssgrp = param.getAssgrpSet().size() > 0;
		QFilter assFilter = null;
		if (hasAssgrp) {
			assFilter = new QFilter("entries.assgrp", "in", param.getAssgrpSet());
			comDapFilters.add(assFilter);
			reverseVchFilters.add(assFilter);
		}
		// The currency filter applies only to original-currency runs; local-currency runs take
		// entries in any currency.
		if (!paramModel.isLocalCurrency()) {
			final QFilter currencyFilter = new QFilter("entries.currency", "=", param.getCurrency());
			comDapFilters.add(currencyFilter);
		}
		this.periodFilter = new QFilter("entries.eperiod", "=", param.getPeriodid());
		QFilter vchPeriodFilter = new QFilter("period", "=", param.getPeriodid());// 期间
		comDapFilters.add(periodFilter);
		comDapFilters.add(vchPeriodFilter);
		reverseVchFilters.add(periodFilter);
		// Analyze mode with a positive voucher id narrows both filter lists to that single
		// voucher.
		if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0L) { // 分录分析模式
			final QFilter idFilter = new QFilter("id", "=", paramModel.getAnalyzeVoucherId());
			comDapFilters.add(idFilter);
			reverseVchFilters.add(idFilter);
		}
	}

	/**
	 * @description 初始化关系数据参数
	 */
	protected RelationParam initRelationParam() {
		// Base relation query for all tasks of an entity group: the target is gl_voucher, scoped
		// to the period, accounting org and business orgs; innerExecute sets the relation type and
		// source entity.
		final RelationParam relationParam = new RelationParam();
		relationParam.setTargetEntity("gl_voucher");
		relationParam.setPeriodId(param.getPeriodid());
		relationParam.setAcctOrgId(param.getAcctOrgID());
		relationParam.setBizOrgIds(paramModel.getBizOrgIds());
		return relationParam;
	}

	/**
	 * Entity groups run one after another, each blocking until its tasks finish; matched voucher
	 * ids are added to allRelateVchIds and progress is reported with the group's param count.
	 */
	protected void innerExecute(Map<String, List<BizDataParam>> group, TaskInfo taskInfo) {
		// 按照entity 分组，只要需要执行循环即可之需要查询一次业务数据即可获取到所有的值，不要按照规则段去分组查询
		RelationParam relationParam = initRelationParam();
		// One relationParam object serves every group and only its source entity changes, so a
		// group's tasks have to be done before the next group sets it; the wait in
		// innerExecute4Relation ensures that.
		relationParam.setRelationType(RelationTypeEnum.DAP);
		int index = 0;
		paramModel.log("group.size(): " + group.size());
		for (Map.Entry<String, List<BizDataParam>> mapEntry : group.entrySet()) {
			paramModel.log("loop group, index: " + index);
			String entityKey = mapEntry.getKey();
			List<BizDataParam> bizDataParamLst = mapEntry.getValue();
			relationParam.setSourceEntity(entityKey);
			ConcurrentHashSet<Long> tmpRelateVchIds = innerExecute4Relation(bizDataParamLst, relationParam);
			if (!CollectionUtils.isEmpty(tmpRelateVchIds)) {
				this.allRelateVchIds.addAll(tmpRelateVchIds);
			}
			index++;
			calcProgress(bizDataParamLst.size(), taskInfo);
		}
	}

	/**
	 * Returns a map whose value sets are the input sets themselves, changed in place: 0 is removed
	 * and leaf ids are added. E.g. {k:{0}} is dropped, and {k:{0,7}} becomes 7 plus the leaf ids
	 * found for master id 7.
	 */
	protected Map<String, Set<Long>> getBizAssistLeaf(Map<String, Set<Long>> bizAssistMasterIdMap) {
		Map<String, Set<Long>> newBizAssistMap = new HashMap<>(bizAssistMasterIdMap.size());
		// 从主数据 转换成叶子节点， 这里要注意去掉 0 值，要不然如果只含有0 值的就不需要走关系了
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
	 * Builds the inputs the tasks share, starts one DetailTask per param in the list, waits for
	 * all of them and returns the voucher ids they matched.
	 */
	protected ConcurrentHashSet<Long> innerExecute4Relation(List<BizDataParam> bizDataParamLst,
			RelationParam relationParam) {
		TaskInfo taskInfo = paramModel.getTaskInfo();
		Map<String, Set<Long>> bizAssistMasterIdMap = param.getBizAssistMap();// 业务辅助核算数据
		// 从主数据 转换成叶子节点
		Map<String, Set<Long>> bizAssistIdMap = getBizAssistLeaf(bizAssistMasterIdMap);
		// 方案中预览时， 如果存在辅助核算维度组的， 这里需要特殊处理
		// 先构建 目前对账的一个辅助核算维度组表，
		// 在过滤业务数据的时候，需要根据构建好的辅助核算维度组进行过滤
		DataSet assistMasterDataSet = null;

		String bizAssistTableStr = paramModel.getBizAssistTable();
		boolean needJoinAssistGroup = false;
		// 业务辅助核算组
		if (!StringUtils.isEmpty(bizAssistTableStr)) {
			// The serialized table is a list of rows: row 0 holds dimension keys, and each later
			// row holds master ids in the same column order.
			List<List<Object>> bizAssistTable = (List<List<Object>>) SerializationUtils.fromJsonString(bizAssistTableStr,
					List.class);
			List<Object> head = bizAssistTable.get(0);
			// An assist group filter is built only with more than one dimension column and at
			// least two data rows.
			needJoinAssistGroup = (bizAssistTable.size() > 2) && head.size() > 1;
			if (needJoinAssistGroup) {
				// 构建 辅助核算维度组，和对应的master id 的表
				List<Field> rowMetaField = new ArrayList<>(head.size());
				// 字段 需要同比 业务维度组字段多加一个 字段
				List<String> orgSelectFields = new ArrayList<>(10);
				for (Object dimKey : head) {
					// Master id columns are named from the key, e.g. key 'x.y' gives column
					// 'fx_y_mid'; the join below adds a matching 'fx_y_id' column.
					String fieldkey = "f" + dimKey.toString().replace(".", "_") + "_mid";
					rowMetaField.add(new Field(fieldkey, DataType.LongType));
					orgSelectFields.add(fieldkey);
				}
				RowMeta rowMeta = new RowMeta(rowMetaField.toArray(new Field[0]));
				DataSetBuilder builder = Algo.create("frm_preview_assistgroup").createDataSetBuilder(rowMeta);
				for (int i = 1; i < bizAssistTable.size(); i++) {
					List<Object> bodyRow = bizAssistTable.get(i);
					// 按行构建 数据集
					Object[] valArray = bodyRow.stream().map(id -> Long.valueOf(id.toString())).toArray();
					builder.append(valArray);
				}
				assistMasterDataSet = builder.build();
				// 查找 对应的业务master id ，构建的表最终应该是上面是字段名称， 下面的就是对于的master_id 数据
				for (Object dimKey : head) {
					String fieldkey = "f" + dimKey.toString().replace(".", "_");
					String[] entitySplit = dimKey.toString().split("\\.");
					String entityId = "";
					// Base data keys name their entity in the second dot-separated part; all other
					// keys use bos_assistantdata_detail.
					if (AssistDataType.isBaseDataType(entitySplit[0])) {
						entityId = entitySplit[1];
					} else {
						entityId = "bos_assistantdata_detail";
					}
					boolean containsMasterId = ReconciliationUtil.containsField(entityId, "masterid");
					String selectFields = "id,masterid";
					String filterProp = "masterid";
					// Entities without a masterid field use id as their master id, both in the
					// select list and in the filter.
					if (!containsMasterId) {
						selectFields = "id,id masterid";
						filterProp = "id";
					}
					DataSet dataSet = QueryServiceHelper.queryDataSet("frm_preview_assistgroup", entityId,
							selectFields,
							new QFilter[] { new QFilter(filterProp, "in", bizAssistMasterIdMap.get(dimKey.toString())) },
							"");
					assistMasterDataSet = join(assistMasterDataSet, dataSet, fieldkey, orgSelectFields);
					orgSelectFields.add(fieldkey + "_id");
				}
			}
		}
		paramModel.getFrmLogger();
		Set<Long> vchIdSet = new HashSet<>(1);
		// Analyze mode passes its single voucher id to the relation lookup; otherwise the set
		// stays empty.
		if (paramModel.isAnalyzeMode() && paramModel.getAnalyzeVoucherId() > 0) {
			vchIdSet.add(paramModel.getAnalyzeVoucherId());
		}

		long bizStart = System.currentTimeMillis();
		// One count per param; each task counts down in its finally block, so await returns even
		// when a task fails or returns early.
		CountDownLatch countDownLatch = new CountDownLatch(bizDataParamLst.size());
		ConcurrentHashSet<Long> curRelateVchIds = new ConcurrentHashSet<>();
		for (BizDataParam bizDataParam : bizDataParamLst) {
			// Each task receives its own copy of the assist group data set rather than sharing one
			// instance.
			DataSet assistMasterDataSetCopy = assistMasterDataSet == null ? null : assistMasterDataSet.copy();
			DetailTask detailTask = new DetailTask(taskInfo, bizAssistIdMap, bizDataParam, needJoinAssistGroup,
					assistMasterDataSetCopy, relationParam, vchIdSet, curRelateVchIds, countDownLatch);
			// The platform pool is used when frm_enable_platform_threadpool is on, otherwise the
			// static three-thread pool; the request context is passed along in both cases.
			if (enablePlatformThreadPool) {
				ThreadService.execute(detailTask, TaskType.FRM_DETAIL_TASK, RequestContext.get());
			} else {
				DETAIL_THREAD_POOL.execute(detailTask, RequestContext.get());
			}
		}

		try {
			// Interruption is logged and rethrown as a KDBizException; tasks that were already
			// started are not stopped here.
			countDownLatch.await();
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
			throw new KDBizException(e, new ErrorCode("UNKNOWN_ERR", "%s"), ThrowableHelper.toString(e));
		}

		bizStart = System.currentTimeMillis() - bizStart;
		logger.info("taikId:{},entity:{},明细表对账耗时：{}", taskInfo.getId(), relationParam.getSourceEntity(), bizStart);
		return curRelateVchIds;
	}

	/**
	 * Inner-joins the accumulated table to one entity's rows on fieldkey_mid = masterid, keeping
	 * the columns listed so far and adding that entity's id as fieldkey_id; rows with no match are
	 * dropped.
	 */
	protected DataSet join(DataSet assistMasterDataSet, DataSet dataSet, String fieldkey,
	List<String> orgSelectFields) {
		return assistMasterDataSet
				.join(dataSet)
				.on(fieldkey + "_mid","masterid")
				.select(orgSelectFields.toArray(new String[0]), new String[] { "id " + fieldkey + "_id" })
				.finish();
	}

	/**
	 * Reconciles one business data param: it queries the param's business rows, loads relation and
	 * voucher rows and hands them to handleRelationMulTo1, reading the outer service's fields at
	 * the same time as its sibling tasks.
	 */
	class DetailTask implements Runnable {

		private final TaskInfo taskInfo;
		private final Map<String, Set<Long>> bizAssistIdMap;
		private final BizDataParam bizDataParam;
		private final Boolean needJoinAssistGroup;
		private final DataSet assistMasterDataSet;
		private final RelationParam relationParam;
		private final Set<Long> vchIdSet;
		private final ConcurrentHashSet<Long> curRelateVchIds;
		private final CountDownLatch countDownLatch;

		public DetailTask(TaskInfo taskInfo, Map<String, Set<Long>> bizAssistIdMap, BizDataParam bizDataParam,
				Boolean needJoinAssistGroup, DataSet assistMasterDataSet, RelationParam relationParam,
				Set<Long> vchIdSet, ConcurrentHashSet<Long> curRelateVchIds, CountDownLatch countDownLatch) {
			this.taskInfo = taskInfo;
			this.bizAssistIdMap = bizAssistIdMap;
			this.bizDataParam = bizDataParam;
			this.needJoinAssistGroup = needJoinAssistGroup;
			this.assistMasterDataSet = assistMasterDataSet;
			this.relationParam = relationParam;
			this.vchIdSet = vchIdSet;
			this.curRelateVchIds = curRelateVchIds;
			this.countDownLatch = countDownLatch;
		}

		@Override
		public void run() {
			try {
				long ruleStart = System.currentTimeMillis();
				// Stops early if the task is already over; the finally block still counts the
				// latch down.
				if (TaskDao.isTaskOver(taskInfo)) {
					return;
				}
				List<Map<String, Set<Long>>> list = new ArrayList<>(1);
				list.add(bizAssistIdMap);
				bizDataParam.setAssIdSetMapList(list);
				// Sets the accounting org, data type and the plan detail's assist index map and
				// type on this task's own param before building the BizDataService.
				bizDataParam.setAcctOrgID(paramModel.getOrgIds().toArray(new Long[0])[0]);
				bizDataParam.setDataType(DataTypeEnum.Detail);
				// force recalculate assist type
				bizDataParam.setAssistIndexMap(detailModel.getBizAssistIndexMap());
				bizDataParam.setAssistType(detailModel.getAssistType());
				BizDataService service = new BizDataService(bizDataParam, paramModel);
				service.setCustomParamService(customParamService);
				service.setShardingInfo(shardingInfo);
				if (needJoinAssistGroup) {
					// Business rows are further restricted to the assist group combinations
					// prepared in innerExecute4Relation.
					service.registerFilterByAssistGroup(assistMasterDataSet);
				}
				service.execute();
				// The bill id bit set of the query result drives the relation lookups below.
				LongBitSet billIdBitSet = service.getDataResult().getBillIdBitSet();
				DataSet bizDataSet = service.getBizDataSet();
				// With no business rows there is nothing to match, and nothing is cached for this
				// param.
				if (!service.hasResult()) {
					return;
				}
				if (TaskDao.isTaskOver(paramModel.getTaskInfo())) {
					return;
				}
				DataSet cachedVchDataSet = null;
				// Without a cached voucher data set, vchDataSet stays null and
				// handleRelationMulTo1 treats every business row as a hand bill.
				if (param.getVchCacheDataSetId() != null) {
					CachedDataSet cacheDataSet = Algo.getCacheDataSet(param.getVchCacheDataSetId());					
					cachedVchDataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
				}
				Map<Long, Set<Long>> vchAccountMap = new HashMap<>(64);
				Map<Long, Set<Long>> bill2nVchMap = new HashMap<>(64);
				DataSet vchDataSet = null;
				DataSet relationDataSet = null;
				if (cachedVchDataSet != null) {
					// With a DAP plugin config, relations come from the report query service first
					// and fall back to RelationServiceAdaptor when it returns null; only this path
					// passes the analyze voucher id set.
					DynamicObject pluginCfg = RptBizAppConfigServiceHelper
							.getBizAppConfigForDap(planModel.getAppId());
					if (pluginCfg != null) {
						DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper
								.getBizAppRefGlConfig(planModel.getAppId());
						RptBizDataQueryService dapQueryService = new RptBizDataQueryService(pluginCfg,
								bizAppRefGlConfig);
						relationDataSet = dapQueryService.queryRelation(relationParam, null,
								MapUtil.bitSetMap2Set(billIdBitSet));
						if (relationDataSet == null) {
							relationDataSet = RelationServiceAdaptor.getRelation(relationParam, frmLogger, billIdBitSet,
									vchIdSet);
						}
						if (isVchIdStr) { // 凭证id为字符串号码起调的特殊处理
							relationDataSet = relationDataSet.map(handleStrVchId());
						}
					} else {
						// Without a plugin config the relation lookup is not narrowed to any
						// voucher id.
						relationDataSet = RelationServiceAdaptor.getRelation(relationParam, frmLogger, billIdBitSet,
								Collections.emptySet());
					}
					String dcFilter = "";
					BizDataTypeEnum dcType = bizDataParam.getSourceConfig().getType();
					// 按业务数据的借贷类型筛选凭证分录
					if (BizDataTypeEnum.Debit == dcType) {
						dcFilter = "debit != 0";
					} else {
						dcFilter = "credit != 0";
					}
					vchDataSet = cachedVchDataSet.copy().filter(dcFilter);
					// Account ids per voucher are collected before grouping, because the grouped
					// rows no longer carry the account.
					for (Row row : vchDataSet.copy()) {
						vchAccountMap.computeIfAbsent(row.getLong("id"), p -> new HashSet<>(10))
								.add(row.getLong("account"));
					}
					// One row per voucher id and number, with debit and credit summed across its
					// entries; getVchAmountFromRow later takes the debit total if nonzero, else
					// the credit total.
					vchDataSet = vchDataSet.groupBy(new String[] { "id", "rptvchid", "rptvchno" }).sum("debit").sum("credit").finish();
					// Built from a copy so relationDataSet can still be used for the left join in
					// handleRelationMulTo1.
					bill2nVchMap = getOne2MulRelation(relationDataSet.copy());
				}
				if (TaskDao.isTaskOver(paramModel.getTaskInfo())) {
					return;
				}
				handleRelationMulTo1(bizDataSet, relationDataSet, vchDataSet, curRelateVchIds, vchAccountMap,
						bill2nVchMap);
				ruleStart = System.currentTimeMillis() - ruleStart;
				logger.info("taikId:{},entity:{},ruleentryid:{},明细表对账耗时：{}", taskInfo.getId(),
						relationParam.getSourceEntity(), bizDataParam.getSourceConfig().getRuleEntryId(), ruleStart);
			} catch (Throwable e) {
				// 任务标识为失败
				String errorMsg = ThrowableHelper.toString(e);
				// Any failure marks the whole task as error, with the same text twice; the finally
				// block still releases the latch.
				String[] errorInfo = { errorMsg, errorMsg };
				AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(),
						ReconcilationResultEnum.error, "3", TaskStatusEnum.ERROR, null, errorInfo);
				return;
			} finally {
				countDownLatch.countDown();
			}
		}
	}

	/**
	 * 凭证id为字符串转整型的函数
	 * 
	 * @return
	 */
	private MapFunction handleStrVchId() {
		// Maps relation rows into the DAP relation layout: entity in slot 0, a numeric voucher
		// index in slot 1, source bill id in slot 2. A string id found in vchIndexMap gets its
		// index; each other id gets the next value of -1, -2 and so on from a counter kept per
		// function instance.
		RowMeta dapRowMeta = FRMDataSetModel.getDapRelationRowMeta();
		return new MapFunction() {
			private static final long serialVersionUID = 5931480419734199762L;

			long index = -1;

			@Override
			public Object[] map(Row row) {
				Object[] values = new Object[dapRowMeta.getFields().length];
				String vchIdStr = row.getString("voucherid");
				values[0] = row.get("entity");
				values[2] = row.get("sourcebillid");
				if (vchIndexMap.containsKey(vchIdStr)) {
					values[1] = vchIndexMap.get(vchIdStr);
				} else {
					// 默认负数
					values[1] = index--;
				}
				return values;
			}

			@Override
			public RowMeta getResultRowMeta() {
				return dapRowMeta;
			}

		};
	}

	/**
	 * 将关系数据集 转成业务单对应多个凭证的关系数据
	 * 
	 * @param relationDataSet 原始关系数据集
	 * @return 业务单id：凭证id集合的映射集合
	 */
	private Map<Long, Set<Long>> getOne2MulRelation(DataSet relationDataSet) {
		// n个凭证对应一个业务单 key- 业务单id value-凭证ids
		Map<Long, Set<Long>> bill2nVchMap = new HashMap<>(16);
		// groupConcat joins each bill's voucher ids, and only bills whose list holds a comma,
		// meaning at least two vouchers, enter the map: '11,12' gives {11,12}, while a single '11'
		// is left out.
		relationDataSet = relationDataSet.groupBy(new String[] { "sourcebillid" })
				.groupConcat("voucherid", "vchids")
				.finish();
		for (Row row : relationDataSet) {
			String vchIds = row.getString("vchids");
			Long billId = row.getLong("sourcebillid");
			if (vchIds.contains(",")) {
				Set<Long> tmpVchIds = new HashSet<>(8);
				for (String vchIdStr : vchIds.split(",")) {
					tmpVchIds.add(Long.parseLong(vchIdStr));
				}
				bill2nVchMap.put(billId, tmpVchIds);
			}
		}
		return bill2nVchMap;
	}

	/**
	 * Handles bills linked to several vouchers: per bill it sums the amounts of those linked
	 * vouchers present in mulVchRows and compares the sum with the bill amount, adding rows to the
	 * given lists and amounts to summeryModel; it returns the reduced remaining count.
	 */
	private int handleRelation1ToMul(Set<Long> curRelateVchIds, List<Row> onlyBillRows, List<Row> equalRows,
			List<Row> unEqualRows, Map<Long, Set<Long>> bill2nVchMap, List<Row> oneBillRows, List<Row> mulVchRows,
			ReconDiffSummeryModel summeryModel, Map<Long, Set<Long>> vchAccountMap, int detailRestCount) {

		// No one-to-many relations, or no bill rows for them, leave the count unchanged.
		if (bill2nVchMap == null || bill2nVchMap.size() == 0) {
			return detailRestCount;
		}
		Map<Long, Row> billMap = new HashMap<>(16);
		for (Row row : oneBillRows) {
			billMap.put(row.getLong("billid"), row);
		}
		if (billMap.size() == 0) {
			return detailRestCount;
		}
		Map<Long, Row> vchMap = new HashMap<>(16);
		for (Row row : mulVchRows) {
			vchMap.put(row.getLong("id"), row);
		}
		for (Map.Entry<Long, Set<Long>> bill2VchEntry : bill2nVchMap.entrySet()) {
			Long billId = bill2VchEntry.getKey();
			Row bill = billMap.get(billId);
			if (bill == null) {
				continue;
			}
			BigDecimal totalBillAmount = bill.getBigDecimal("billamount");
			BigDecimal totalVchAmount = BigDecimal.ZERO;
			Set<Long> accountIds = new HashSet<>(16);
			List<Row> vchList = new ArrayList<>(16);
			Set<Long> tmpVchIds = bill2VchEntry.getValue();
			Set<Long> tmpRelateVchIds = new HashSet<>(16);
			List<Row> rows = new ArrayList<>(16);
			for (Long tmpVchId : tmpVchIds) {
				Row vch = vchMap.get(tmpVchId);
				if (vch != null) {
					vchList.add(vch);
					tmpRelateVchIds.add(tmpVchId);
					// 金额取借贷方考虑方向
					BigDecimal debit = FrmRowUtil.getBigDecimal(vch, "debit", BigDecimal.ZERO);
					BigDecimal credit = FrmRowUtil.getBigDecimal(vch, "credit", BigDecimal.ZERO);
					// A voucher's amount is its debit total when nonzero, else its credit total;
					// e.g. vouchers of 40 and 60 debit against a bill of 100 are equal.
					BigDecimal vchAmount = (BigDecimal.ZERO.compareTo(debit)) != 0 ? debit : credit;
					totalVchAmount = totalVchAmount.add(vchAmount);
				}

				// Accounts are gathered even for vouchers missing from mulVchRows; fillVchValues
				// sets an account id only when exactly one account was found.
				Set<Long> tmpAccountIds = vchAccountMap.get(tmpVchId);
				if (tmpAccountIds != null && tmpAccountIds.size() > 0) {
					accountIds.addAll(tmpAccountIds);
				}
			}
			DetailDataTypeEnum detailDataType = DetailDataTypeEnum.EQUAL;
			// The bill becomes a single-sided row only while more than one row is left; with
			// exactly one left it is skipped.
			if (vchList.size() == 0) { // 业务单已手工
				if (detailRestCount > 1) {
					final Row onlyBillRow = createOnlyBillRow(bill, accountIds);
					onlyBillRows.add(onlyBillRow);
					int dc = FrmRowUtil.getIntVal(onlyBillRow, "bizdc", -1);
					BigDecimal incrAmt = FrmRowUtil.getBigDecimal(onlyBillRow, "billamount", BigDecimal.ZERO);
					summeryModel.incrAmount(dc, false, true, incrAmt);
					detailRestCount--;
				}
			} else {
				curRelateVchIds.addAll(tmpRelateVchIds);
				// Equal amounts produce rows only for export, otherwise only the summary's equal
				// total grows by the bill amount; unequal amounts always produce rows, capped by
				// the remaining count.
				if (totalBillAmount.compareTo(totalVchAmount) == 0) { // 平
					if (param.isExport()) {
						rows = create1ToMulRow(bill, vchList, accountIds, totalVchAmount, detailRestCount);
						equalRows.addAll(rows);
						detailDataType = DetailDataTypeEnum.EQUAL;
						detailRestCount -= rows.size();
					} else {
						int dc = FrmRowUtil.getIntVal(bill, "bizdc", -1);
						summeryModel.incrAmount(dc, true, false, totalBillAmount);
					}
				} else {
					rows = create1ToMulRow(bill, vchList, accountIds, totalVchAmount, detailRestCount);
					unEqualRows.addAll(rows);
					detailDataType = DetailDataTypeEnum.NOT_EQUAL;
					detailRestCount -= rows.size();
				}
			}
			// Rows whose pid is not 0 are children of a virtual row; the virtual or one-to-one row
			// carries the totals, so each bill is counted once.
			for (Row row : rows) {
				int pid = FrmRowUtil.getIntVal(row, "pid", -1);
				// 单边 不 统计
				if (pid != 0) {
					continue;
				}
				if (DetailDataTypeEnum.NOT_EQUAL == detailDataType) {
					int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
					BigDecimal bizamt = FrmRowUtil.getBigDecimal(row, "bizamt", BigDecimal.ZERO);
					summeryModel.incrAmount(dc, false, true, bizamt);
					BigDecimal glamt = FrmRowUtil.getBigDecimal(row, "glamt", BigDecimal.ZERO);
					summeryModel.incrAmount(dc, false, false, glamt);
				} else {
					int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
					BigDecimal incrAmt = FrmRowUtil.getBigDecimal(row, "bizamt", BigDecimal.ZERO);
					summeryModel.incrAmount(dc, true, false, incrAmt);
				}
			}
		}

		return detailRestCount;
	}

	/**
	 * 获取当前对账结果明细剩余可提供的条数
	 *
	 * @param taskId 对账任务id
	 * @return 当期对账结果明细剩余可提供的条数
	 */
	private int getDetailRestCount(final String taskId) {
		// Export and show-all runs are not limited; otherwise the cached remaining count for this
		// task is used, starting from DETAIL_LIMIT.
		if (param.isExport() || param.isShowAll()) {// 导出明细数量不受控
			return Integer.MAX_VALUE;
		}
		return AppCacheHelper.getDetailRestCount(taskId, DETAIL_LIMIT);
	}

	/**
	 * @description 更新对账结果明细剩余可提供的条数
	 */
	private void updateDetailRestCount(String taskId, int detailRestCount) {
		// Export runs never write the count back, so their limit stays open.
		if (param.isExport()) {
			return;
		}
		AppCacheHelper.updateDetailRestCount(taskId, DETAIL_LIMIT, detailRestCount);
	}

	/**
	 * 
	 * @description 将手工业务单生成单边明细行，并更新剩余明细条数
	 * @param billIterator
	 * @param detailRestCount
	 * @param onlyBillRows
	 * @param summeryModel
	 * @param taskId
	 */
	private void dealOnlyHandBill(Iterator<Row> billIterator, int detailRestCount, List<Row> onlyBillRows,
			ReconDiffSummeryModel summeryModel, String taskId) {
		// Turns bills into single-sided rows until the iterator ends or the count reaches zero,
		// then writes the reduced count to the cache; the caller's own copy of the count is not
		// changed.
		while (billIterator.hasNext() && detailRestCount > 0) {
			detailRestCount = checkAndCreateOnlyBillRow(billIterator.next(), onlyBillRows, summeryModel,
					detailRestCount);
		}
		updateDetailRestCount(taskId, detailRestCount);
	}

	/**
	 * Merge-joins bill rows, ordered by linked voucher id, with voucher rows ordered by id. Bills
	 * sharing a voucher are buffered in leftBuff and their total is compared with that voucher's
	 * amount, giving equal or not-equal rows; bills with no voucher id, or whose voucher is
	 * absent, become hand-bill rows. Bills and vouchers of one-to-many relations are set aside for
	 * handleRelation1ToMul. Rows are cached by type and the summary is appended to the task's
	 * summary list.
	 */
	private void handleRelationMulTo1(DataSet billDs, DataSet relationDs, DataSet vchDs,
			ConcurrentHashSet<Long> curRelateVchIds, Map<Long, Set<Long>> vchAccountMap,
			Map<Long, Set<Long>> bill2nVchMap) {

		// 如果多余，舍弃
		String taskId = String.valueOf(paramModel.getTaskInfo().getId());
		int detailRestCount = getDetailRestCount(taskId);
		ReconDiffSummeryModel summeryModel = new ReconDiffSummeryModel();
		List<Row> onlyBillRows = new ArrayList<>(100);
		// Bills become hand-bill rows only up to the remaining count, and the summary is still
		// appended.
		if (vchDs == null) {// 凭证中不存在，占位符, 全部为手工数据
			dealOnlyHandBill(billDs.iterator(), detailRestCount, onlyBillRows, summeryModel, taskId);

			storeIntoCache(detailRowMeta, onlyBillRows, DetailDataTypeEnum.HAND_BILL);
			AppCacheHelper.addList(paramModel.getTaskInfo().getId() + ".detail.summery",
					SerializationUtils.toJsonString(summeryModel));
			return;
		}
		frmLogger.logDataSet("detail bizDataSet : ", billDs);
		frmLogger.logDataSet("detail relationDataSet : ", relationDs);
		frmLogger.logDataSet("detail vchDataSet : ", vchDs);
		String[] leftFields = billDs.getRowMeta().getFieldNames();
		// The left join keeps bills without any relation, and a bill with several relation rows
		// appears once per voucher.
		DataSet leftDs = billDs.leftJoin(relationDs).on("billid", "sourcebillid")
				.select(leftFields, new String[] { "voucherid vchid" }) // 因为在下面的加索引处使用了vchid,所以这里需要改名为vchid
				.finish();
		// Unrelated bills get vchid 0, so after the ascending sort they come first and are emitted
		// as hand bills before any matching.
		leftDs = leftDs.updateField("vchid", "case when vchid is null then 0L else vchid end");
		leftDs = leftDs.orderBy(new String[] { "vchid asc" });
		vchDs = vchDs.orderBy(new String[] { "id asc" });
		frmLogger.logDataSet("detail leftDs : ", leftDs);
		frmLogger.logDataSet("detail rightDs : ", vchDs);
		List<Row> equalRows = new ArrayList<>(100);
		List<Row> unEqualRows = new ArrayList<>(100);
		List<Row> oneBillRows = new ArrayList<>(100);
		List<Row> mulVchRows = new ArrayList<>(400);
		boolean allHandBill = false;
		// Bills with two or more vouchers, and all of those vouchers, stay out of the merge and
		// are collected into oneBillRows and mulVchRows.
		Set<Long> oneBillIds = bill2nVchMap.keySet();
		Set<Long> mulVchIds = new HashSet<>(16);
		for (Set<Long> vchIdSet : bill2nVchMap.values()) {
			if (vchIdSet != null && vchIdSet.size() > 0) {
				mulVchIds.addAll(vchIdSet);
			}
		}
		Iterator<Row> leftCursor = leftDs.iterator();
		Iterator<Row> rightCursor = vchDs.iterator();
		// With no bill rows the method returns without caching anything, the summary included.
		if (!leftCursor.hasNext()) { // 不存在单据
			return;
		}
		// Bills are split into one-to-many bills and single hand bills until the count runs out;
		// the merge loop and the tail loop below then do nothing.
		if (!rightCursor.hasNext()) { // 单据都是手工的
			allHandBill = true;
			List<Row> singleHandBills = new ArrayList<>(100);
			while (leftCursor.hasNext()) { // 剔除 1对多的关系情况.
				Row next = leftCursor.next();
				if (detailRestCount <= 0) {
					break;
				}
				if (oneBillIds.contains(next.getLong("billid"))) {
					oneBillRows.add(next);
				} else {
					singleHandBills.add(next);
				}
			}
			if (singleHandBills.size() > 0) {
				dealOnlyHandBill(singleHandBills.iterator(), detailRestCount, onlyBillRows, summeryModel, taskId);
				detailRestCount = getDetailRestCount(taskId);
			}
		}

		List<Row> leftBuff = new ArrayList<>(10);
		boolean loopLeft = true;
		// 凭证循环 凭证与切换为循环遍历左关系的凭证分录id
		while (rightCursor.hasNext()) {
			Row curRightRow = rightCursor.next();
			Long curRightVchId = curRightRow.getLong("id");
			if (mulVchIds.contains(curRightVchId)) { // n个凭证对应一个业务单
				mulVchRows.add(curRightRow);
				continue;
			}
			Set<Long> accountIds = vchAccountMap.get(curRightVchId);
			// leftBuff holds bills already read for a voucher id not yet closed; its first row
			// decides whether the current voucher lies before it, past it or on it.
			if (leftBuff.size() > 0) {
				Row bufLeftRow = leftBuff.get(0);
				if (curRightRow.getLong("id").compareTo(bufLeftRow.getLong("vchid")) < 0) { // 凭证未匹配到leftBuff，跳过
					continue;
				} else if (bufLeftRow.getLong("vchid").compareTo(curRightRow.getLong("id")) < 0) { // buff
					// 并未匹配到，说明是手工数据
					detailRestCount = checkAndCreateOnlyBillRow(bufLeftRow, onlyBillRows, summeryModel, detailRestCount);

					// Only the first buffered row becomes a hand-bill row before the buffer is
					// cleared.
					leftBuff.clear();
					loopLeft = true;
				} else { // 匹配到buff中
					// Equal ids with no bills left to read: the buffer is closed against this
					// voucher and the voucher loop ends, so the remaining vouchers are not read;
					// otherwise more bills are read for this voucher.
					if (!leftCursor.hasNext()) {
						if (bufLeftRow.getLong("vchid").compareTo(curRightVchId) == 0) { // 匹配到末尾数据
							BigDecimal totalAmount = BigDecimal.ZERO;
							for (Row buf : leftBuff) {
								totalAmount = totalAmount.add(buf.getBigDecimal("billamount"));
							}
							if (totalAmount.compareTo(getVchAmountFromRow(curRightRow)) == 0) {
								if (param.isExport()) {
									detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount,
											accountIds, equalRows, DetailDataTypeEnum.EQUAL, summeryModel,
											detailRestCount);
								} else {
									int dc = FrmRowUtil.getIntVal(leftBuff.get(0), "bizdc", -1);
									summeryModel.incrAmount(dc, true, false, totalAmount);
								}
							} else {
								detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds,
										unEqualRows, DetailDataTypeEnum.NOT_EQUAL, summeryModel, detailRestCount);
							}
							curRelateVchIds.add(curRightVchId); // 关系命中的凭证id
						} else {
							// 当前凭证一定是手工
							detailRestCount = checkAndCreateMulTo1Row(leftBuff, null, BigDecimal.ZERO, accountIds,
									onlyBillRows, DetailDataTypeEnum.HAND_BILL, summeryModel, detailRestCount);
						}
						leftBuff.clear();
						break;
					} else {
						loopLeft = true;
					}
				}
			}
			// Set once the current voucher has been paired or passed while reading bills, so the
			// end-of-bills check below does not close the buffer against it a second time.
			boolean usedRightRow = false;
			while (loopLeft && leftCursor.hasNext()) {
				Row curLeftRow = leftCursor.next();
				Long curLeftVchId = curLeftRow.getLong("vchid");
				Long curLeftBillId = curLeftRow.getLong("billid");
				// Bills of one-to-many relations are set aside without using up the remaining
				// count.
				if (oneBillIds.contains(curLeftBillId)) { // 一个业务单对应n个凭证
					oneBillRows.add(curLeftRow);
					continue;
				}
				if (curLeftVchId == null || curLeftVchId == 0L) { // 手工
					detailRestCount = checkAndCreateOnlyBillRow(curLeftRow, onlyBillRows, summeryModel, detailRestCount);
					continue;
				}

				// A bill whose voucher id is below the current voucher points to a voucher that is
				// not in the voucher set, so it and any buffered bills become hand-bill rows.
				if (curLeftVchId.compareTo(curRightVchId) < 0) { // 当前凭证未匹配到，说明是手工数据
					detailRestCount = checkAndCreateOnlyBillRow(curLeftRow, onlyBillRows, summeryModel, detailRestCount);

					if (leftBuff.size() > 0) {
						detailRestCount = checkAndCreateMulTo1Row(leftBuff, null, BigDecimal.ZERO, null, onlyBillRows,
								DetailDataTypeEnum.HAND_BILL, summeryModel, detailRestCount);
						leftBuff.clear();
					}
				} else if (curLeftVchId.compareTo(curRightVchId) == 0) {
					leftBuff.add(curLeftRow);
				} else {
					// The current voucher had no bills: the bill is buffered for a later voucher
					// and the next voucher is read.
					if (leftBuff.size() == 0 && curLeftVchId.compareTo(curRightVchId) > 0) {
						leftBuff.add(curLeftRow);
						usedRightRow = true;
						break;
					} else if (leftBuff.size() > 0) { // 存在buff数据，收缩leftBuff,
						// The bills for the current voucher are complete and their total is
						// compared with the voucher amount, e.g. 60 + 40 against 90 gives a
						// not-equal group with a difference of 10.
						BigDecimal totalAmount = BigDecimal.ZERO;
						for (Row buf : leftBuff) {
							totalAmount = totalAmount.add(buf.getBigDecimal("billamount"));
						}
						if (totalAmount.compareTo(getVchAmountFromRow(curRightRow)) == 0) {
							if (param.isExport()) {
								detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds,
										equalRows, DetailDataTypeEnum.EQUAL, summeryModel, detailRestCount);
							} else {
								int dc = FrmRowUtil.getIntVal(leftBuff.get(0), "bizdc", -1);
								summeryModel.incrAmount(dc, true, false, totalAmount);
							}
						} else {
							detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds,
									unEqualRows, DetailDataTypeEnum.NOT_EQUAL, summeryModel, detailRestCount);
						}
						curRelateVchIds.add(curRightVchId);
						leftBuff.clear();
						leftBuff.add(curLeftRow);
						// 跳出循环，增加rightCursor判断
						loopLeft = false;
						usedRightRow = true;
						break;
					}
				}

			}
			// Bills ran out while the current voucher still had buffered bills, so they are closed
			// against it; with an empty buffer the voucher is skipped.
			if (!leftCursor.hasNext() && !usedRightRow) {
				if (leftBuff.isEmpty()) {
					continue;
				}
				BigDecimal totalAmount = BigDecimal.ZERO;
				for (Row buf : leftBuff) {
					totalAmount = totalAmount.add(buf.getBigDecimal("billamount"));
				}

				if (totalAmount.compareTo(getVchAmountFromRow(curRightRow)) == 0) {
					if (param.isExport()) {
						detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds,
								equalRows, DetailDataTypeEnum.EQUAL, summeryModel, detailRestCount);
					} else {
						int dc = FrmRowUtil.getIntVal(leftBuff.get(0), "bizdc", -1);
						summeryModel.incrAmount(dc, true, false, totalAmount);
					}
				} else {
					detailRestCount = checkAndCreateMulTo1Row(leftBuff, curRightRow, totalAmount, accountIds,
							unEqualRows, DetailDataTypeEnum.NOT_EQUAL, summeryModel, detailRestCount);

				}
				curRelateVchIds.add(curRightVchId);
				leftBuff.clear();
			}
		}

		// Bills still buffered after the last voucher are emitted without account ids.
		if (!leftBuff.isEmpty()) { // 当前凭证一定是手工
			detailRestCount = checkAndCreateMulTo1Row(leftBuff, null, BigDecimal.ZERO, null, onlyBillRows,
					DetailDataTypeEnum.HAND_BILL, summeryModel, detailRestCount);
		}

		// 执行到这里就是 当前凭证指针到结尾了，
		// 剩余的 就全部是 凭证指针未匹配，业务单指针依旧有数据
		if (!allHandBill) { // 有凭证数据
			// Bills left after the vouchers ran out get hand-bill rows until the count is used up;
			// one-to-many bills are collected before the count is checked.
			while (leftCursor.hasNext()) {
				Row nextBill = leftCursor.next();
				Long curLeftBillId = nextBill.getLong("billid");
				if (oneBillIds.contains(curLeftBillId)) { // 一个业务单对应n个凭证
					oneBillRows.add(nextBill);
					continue;
				}
				if (detailRestCount <= 0) {
					break;
				}
				// 生成手工部分缓存
				detailRestCount = checkAndCreateOnlyBillRow(nextBill, onlyBillRows, summeryModel, detailRestCount);
			}
		} // 全手工直接略过

		// One-to-many bills run last and share the remaining count; the reduced count is written
		// back before the row lists go to the cache.
		detailRestCount = handleRelation1ToMul(curRelateVchIds, onlyBillRows, equalRows, unEqualRows, bill2nVchMap,
				oneBillRows, mulVchRows, summeryModel, vchAccountMap, detailRestCount);
		// 缓存手工内容
		updateDetailRestCount(taskId, detailRestCount);
		// One cache write per row type; empty lists, and equal rows outside export, are not
		// stored.
		storeIntoCache(detailRowMeta, onlyBillRows, DetailDataTypeEnum.HAND_BILL);
		storeIntoCache(detailRowMeta, equalRows, DetailDataTypeEnum.EQUAL);
		storeIntoCache(detailRowMeta, unEqualRows, DetailDataTypeEnum.NOT_EQUAL);
		AppCacheHelper.addList(paramModel.getTaskInfo().getId() + ".detail.summery",
				SerializationUtils.toJsonString(summeryModel));
	}

	/**
	 * Truncates the bill list to the remaining count, builds rows with createMulto1Row and adds
	 * the top-level amounts to the summary by detail type. A group of several bills also gets a
	 * virtual row, so with 2 left and 5 bills it keeps 2 bills, makes 3 rows and returns -1;
	 * callers treat any value <= 0 as used up.
	 */
	private int checkAndCreateMulTo1Row(List<Row> bills, Row vch, BigDecimal totalAmount, Set<Long> accountIds,
			List<Row> collector, DetailDataTypeEnum detailDataType, ReconDiffSummeryModel summeryModel,
			int detailRestCount) {

		if (detailRestCount <= 0) {
			return detailRestCount;
		}

		if (bills.size() > detailRestCount) {
			bills = bills.subList(0, detailRestCount);
		}
		List<Row> rows = createMulto1Row(bills, vch, totalAmount, accountIds);

		collector.addAll(rows);
		for (Row row : rows) {
			int pid = FrmRowUtil.getIntVal(row, "pid", -1);
			// 单边 不 统计
			if (pid != 0) {
				continue;
			}

			// Hand-bill rows add the bill amount to the business side of the difference, not-equal
			// rows add both sides, and equal rows add to the equal total.
			if (DetailDataTypeEnum.HAND_BILL == detailDataType) {
				int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
				BigDecimal incrAmt = FrmRowUtil.getBigDecimal(row, "billamount", BigDecimal.ZERO);// 取billamount
				summeryModel.incrAmount(dc, false, true, incrAmt);
			} else if (DetailDataTypeEnum.NOT_EQUAL == detailDataType) {
				int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
				BigDecimal bizamt = FrmRowUtil.getBigDecimal(row, "bizamt", BigDecimal.ZERO);// 取bizamt
				summeryModel.incrAmount(dc, false, true, bizamt);
				BigDecimal glamt = FrmRowUtil.getBigDecimal(row, "glamt", BigDecimal.ZERO);// 取glamt
				summeryModel.incrAmount(dc, false, false, glamt);
			} else {
				// 相等的明细 亦计入
				int dc = FrmRowUtil.getIntVal(row, "bizdc", -1);
				BigDecimal incrAmt = FrmRowUtil.getBigDecimal(row, "bizamt", BigDecimal.ZERO);// 取bizamt
				summeryModel.incrAmount(dc, true, false, incrAmt);
			}
		}
		detailRestCount -= rows.size();
		return detailRestCount;
	}

	/**
	 * Adds one single-sided bill row and its bill amount to the business side of the difference,
	 * unless the count is already used up.
	 */
	private int checkAndCreateOnlyBillRow(Row bill, List<Row> collector, ReconDiffSummeryModel summeryModel,
			int detailRestCount) {
		if (detailRestCount <= 0) {
			return detailRestCount;
		}

		final Row onlyBillRow = createOnlyBillRow(bill, null);
		collector.add(onlyBillRow);
		int dc = FrmRowUtil.getIntVal(onlyBillRow, "bizdc", -1);
		BigDecimal incrAmt = FrmRowUtil.getBigDecimal(onlyBillRow, "billamount", BigDecimal.ZERO);
		summeryModel.incrAmount(dc, false, true, incrAmt);
		detailRestCount--;
		return detailRestCount;
	}

	/**
	 * Single-sided bill row: voucher slots take defaults, slot 19 repeats the bill amount, slot 20
	 * is zero and slot 21 their difference, e.g. a bill of 120 gives 120, 0, 120. Slot 22 is 0 (no
	 * parent), 23 a new global id and 24 a count of 1.
	 */
	private Row createOnlyBillRow(Row bill, Set<Long> accountIds) {
		final RowMeta relateRowMeta = detailRowMeta;
		Object[] values = new Object[relateRowMeta.getFields().length];
		// 业务数据
		fillBillValues(bill, values);
		// 凭证字段设置为有填充 但为默认值
		fillVchValues(null, values, -1, accountIds);
		values[19] = values[14];
		values[20] = BigDecimal.ZERO;
		values[21] = values[14];

		values[22] = 0L;
		values[23] = genGlobalLongId();
		values[24] = 1;
		return RowFactory.createRow(relateRowMeta, values);
	}

	/**
	 * Single-sided voucher row: bill slots take defaults, slot 20 is the voucher amount and slot
	 * 21 its negation, e.g. a voucher of 80 gives 0, 80, -80.
	 */
	private Row createOnlyVchRow(Row vch, Set<Long> accountIds) {
		final RowMeta relateRowMeta = detailRowMeta;
		Object[] values = new Object[relateRowMeta.getFields().length];
		// 业务字段填充默认值
		fillBillValues(null, values);
		// 凭证数据
		fillVchValues(vch, values, -1, accountIds);
		values[19] = BigDecimal.ZERO;
		values[20] = values[18];
		values[21] = BigDecimal.ZERO.subtract((BigDecimal) values[20]);

		values[22] = 0L;
		values[23] = genGlobalLongId();
		values[24] = 1;
		return RowFactory.createRow(relateRowMeta, values);
	}

	/**
	 * One bill paired with one voucher: slot 21 is the bill amount minus the voucher amount, e.g.
	 * 100 - 90 = 10.
	 */
	private Row create1to1Row(Row bill, Row vch, Set<Long> accountIds) {
		final RowMeta relateRowMeta = detailRowMeta;
		Object[] values = new Object[relateRowMeta.getFields().length];
		fillBillValues(bill, values);
		fillVchValues(vch, values, -1, accountIds);
		values[19] = values[14];
		values[20] = values[18];
		values[21] = ((BigDecimal) values[19]).subtract((BigDecimal) values[20]);

		values[22] = 0L;
		values[23] = genGlobalLongId();
		values[24] = 1;
		return RowFactory.createRow(relateRowMeta, values);
	}

	/**
	 * Builds rows for several bills against one voucher or none: a single bill without a voucher
	 * gives one single-sided row, a single bill with a voucher one paired row, and two or more
	 * bills a virtual total row plus one child row per bill.
	 */
	private List<Row> createMulto1Row(List<Row> bills, Row vch, BigDecimal totalBillAmount, Set<Long> accountIds) {
		final RowMeta relateRowMeta = detailRowMeta;
		List<Row> resultRows = new ArrayList<>(bills == null ? 1 : bills.size());
		if (bills == null && vch == null) {
			return Collections.emptyList();
		}
		// 单边
		if (vch == null && bills.size() == 1) {
			for (Row bill : bills) {
				resultRows.add(createOnlyBillRow(bill, accountIds));
			}
		} else if (bills == null || bills.size() == 0) {
			return resultRows;
		} else {
			if (bills.size() == 1) { // 一对一
				resultRows.add(create1to1Row(bills.get(0), vch, accountIds));
			} else { // 多对1
				// Children point to the virtual row through slot 22, and their amount slots 19 to
				// 21 are zero, so totals and differences sit only on the virtual row.
				long pid = genGlobalLongId();

				Object[] virtualRow = createVirtualRow(1, bills.size(), pid, bills.get(0), vch, totalBillAmount,
						accountIds);
				resultRows.add(RowFactory.createRow(relateRowMeta, virtualRow));
				for (Row bill : bills) {
					Object[] values = new Object[relateRowMeta.getFields().length];
					fillBillValues(bill, values);
					fillVchValues(null, values, FrmRowUtil.getIntVal(bill, "bizdc", -1), accountIds);
					values[19] = BigDecimal.ZERO;
					values[20] = BigDecimal.ZERO;
					values[21] = BigDecimal.ZERO;

					values[22] = pid;
					values[23] = genGlobalLongId();
					values[24] = 1;
					resultRows.add(RowFactory.createRow(relateRowMeta, values));
				}
			}
		}

		return resultRows;
	}

	/**
	 * One bill against several vouchers: with one voucher and more than one row left it returns a
	 * paired row, otherwise a virtual row plus one child per voucher whose slot 20 carries that
	 * voucher's amount. No bill, no vouchers or no rows left give an empty list.
	 */
	private List<Row> create1ToMulRow(Row bill, List<Row> vchList, Set<Long> accountIds, BigDecimal totalVchAmount,
			int detailRestCount) {
		if (bill == null || CollectionUtils.isEmpty(vchList)) {
			return Collections.emptyList();
		}
		if (detailRestCount <= 0) {
			return Collections.emptyList();
		}
		final RowMeta relateRowMeta = detailRowMeta;
		List<Row> resultRows = new ArrayList<>(vchList.size());
		if (vchList.size() == 1 && detailRestCount > 1) { // 一对一情况
			resultRows.add(create1to1Row(bill, vchList.get(0), accountIds));
			return resultRows;
		}

		long pid = genGlobalLongId();
		// 生成虚拟记录
		Object[] virtualRow = createVirtualRow(2, vchList.size(), pid, bill, vchList.get(0), totalVchAmount, accountIds);
		resultRows.add(RowFactory.createRow(relateRowMeta, virtualRow));
		for (Row vch : vchList) {
			Object[] values = new Object[relateRowMeta.getFields().length];
			// 填充 业务数据
			fillBillValues(null, values);
			// 填充凭证数据
			fillVchValues(vch, values, FrmRowUtil.getIntVal(bill, "bizdc", -1), accountIds);
			values[19] = BigDecimal.ZERO;
			values[20] = values[18];
			values[21] = BigDecimal.ZERO;
			values[22] = pid;
			values[23] = genGlobalLongId();
			values[24] = 1;
			resultRows.add(RowFactory.createRow(relateRowMeta, values));
		}
		return resultRows;
	}

	/**
	 * 
	 * @description 根据单据和凭证的数据构造虚拟数据
	 * @param type        多对1：1 一对多：2
	 * @param sumSize     多边的明细条数
	 * @param rowId       虚拟行id
	 * @param bill
	 * @param vch
	 * @param totalAmount 对应 1 边的总金额(即 多边的拆分总金额)
	 * @param accountIds
	 * @return
	 */
	private Object[] createVirtualRow(int type, int sumSize, long rowId, Row bill, Row vch, BigDecimal totalAmount,
			Set<Long> accountIds) {
		final RowMeta relateRowMeta = detailRowMeta;
		Object[] virtualRow = new Object[relateRowMeta.getFields().length];
		// Many-to-one: bill detail slots are zeroed but entity, direction and total bill amount
		// are kept, the voucher fills slots 15 to 18, and slots 19 and 20 hold the bill total and
		// the voucher amount. E.g. bills of 60 + 40 against a voucher of 90 give 100, 90 and a
		// difference of 10 in slot 21.
		if (type == 1) { // 多对1
			fillBillValues(bill, virtualRow, true);
			// 虚拟行需设置bizdc，否则明细汇总分析页中的DC值会展示为-1 即贷方
			virtualRow[13] = bill.get("bizdc");
			virtualRow[14] = totalAmount;
			fillVchValues(vch, virtualRow, -1, accountIds);
			virtualRow[19] = totalAmount;
			virtualRow[20] = virtualRow[18];
		} else {// 1对多
			// One-to-many: the bill fills slots 0 to 14, the voucher slots come from the first
			// voucher but with id 0 and amount 0, and slot 20 holds the summed voucher amount.
			fillBillValues(bill, virtualRow);
			fillVchValues(vch, virtualRow, -1, true, accountIds);
			virtualRow[18] = BigDecimal.ZERO;
			virtualRow[19] = virtualRow[14];
			virtualRow[20] = totalAmount;
		}
		virtualRow[21] = ((BigDecimal) virtualRow[19]).subtract((BigDecimal) virtualRow[20]);
		// Slot 22 is 0 as for any top-level row, slot 23 is the id the children use as their
		// parent, and slot 24 the number of child rows.
		virtualRow[22] = 0;
		virtualRow[23] = rowId;
		virtualRow[24] = sumSize;
		return virtualRow;
	}

	/**
	 * Without a voucher, slots 15 to 18 get defaults and slots 25 and 26 stay unset.
	 */
	private void fillVchValues(Row vch, Object[] values, int billDc, Set<Long> accountIds) {
		if (vch == null) {
			// 没有的填充 默认值
			System.arraycopy(noVchArray, 0, values, 15, 4);
			return;
		} else {
			fillVchValues(vch, values, billDc, false, accountIds);
		}
	}

	/**
	 * A nonzero debit wins with debit direction; otherwise the credit is taken with credit
	 * direction, even when it is also zero.
	 */
	private void fillVchValues(Row vch, Object[] values, int billDc, boolean virtualRow, Set<Long> accountIds) {
		BigDecimal debit = FrmRowUtil.getBigDecimal(vch, "debit", BigDecimal.ZERO);
		BigDecimal glAmount = BigDecimal.ZERO;
		int vchDc = -1;
		if (BigDecimal.ZERO.compareTo(debit) != 0) {
			glAmount = debit;
			vchDc = DetailDcEnum.DEBIT.getValue();
		} else {
			glAmount = FrmRowUtil.getBigDecimal(vch, "credit", BigDecimal.ZERO);
			vchDc = DetailDcEnum.CREDIT.getValue();
		}
		// 这里因为不会出现一个业务数据对应一个凭证出现两个不同科目这种情况
		// 所以对于科目 只取第一个即可
		values[15] = accountIds != null && accountIds.size() == 1 ? accountIds.toArray(new Long[0])[0] : 0L;
		if (!virtualRow) { // 普通数据
			values[16] = vch.getString("id");
		} else {
			values[16] = 0L;
		}

		// 单据bizdc 优先级高
		values[17] = billDc != -1 ? billDc : vchDc;
		values[18] = glAmount;
		// 凭证编号
		values[25] = vch.getString("rptvchid");
		values[26] = vch.getString("rptvchno");
	}

	/**
	 * Without a bill, slots 0 to 13 take defaults and slot 14 is not written.
	 */
	private void fillBillValues(Row bill, Object[] values) {
		if (bill == null) {
			System.arraycopy(noBillArray, 0, values, 0, 14);
			return;
		} else {
			fillBillValues(bill, values, false);
		}
	}

	/**
	 * Virtual rows keep currency, org, entity, direction and amount but zero the assist values and
	 * bill id and blank the bill number; a missing bill amount is read as zero.
	 */
	private void fillBillValues(Row bill, Object[] values, boolean virtualRow) {
		values[0] = bill.get("currency");
		values[1] = bill.get("billorg");

		if (!virtualRow) {// 虚拟数据辅助维度和单据ID默认为0L
			values[2] = bill.get("assist1_app");
			values[3] = bill.get("assist2_app");
			values[4] = bill.get("assist3_app");
			values[5] = bill.get("assist4_app");
			values[6] = bill.get("assist5_app");
			values[7] = bill.get("assist6_app");
			values[8] = bill.get("assist7_app");
			values[9] = bill.get("assist8_app");
			values[11] = bill.get("billid");
			values[12] = bill.get("billno");
		} else {
			values[2] = 0L;
			values[3] = 0L;
			values[4] = 0L;
			values[5] = 0L;
			values[6] = 0L;
			values[7] = 0L;
			values[8] = 0L;
			values[9] = 0L;
			values[11] = 0L;
			values[12] = "";
		}
		values[10] = bill.get("billentity");
		values[13] = bill.get("bizdc");
		BigDecimal billAmount = FrmRowUtil.getBigDecimal(bill, "billamount", BigDecimal.ZERO);
		values[14] = billAmount;
	}

	/**
	 * Same rule as the voucher amount elsewhere in this class: debit if nonzero, else credit; a
	 * null row gives zero.
	 */
	private BigDecimal getVchAmountFromRow(Row vch) {
		if (vch == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal debit = vch.getBigDecimal("debit");
		if (BigDecimal.ZERO.compareTo(debit) == 0) {
			return vch.getBigDecimal("credit");
		} else {
			return debit;
		}
	}

	/**
	 * Builds a data set from the rows and stores it through ReconServiceHelper.transferToCache
	 * under the key made of task id and type value. Show-all runs that are not exports store
	 * nothing, and equal rows are stored only when exporting.
	 */
	private void storeIntoCache(RowMeta rowMeta, List<Row> rows, DetailDataTypeEnum detailDataType) {
		if (rows == null || rows.size() == 0) {
			return;
		}
		final DataSetBuilder builder = Algo.create("AbstractDetailService").createDataSetBuilder(rowMeta);
		for (Row row : rows) {
			builder.append(row);
		}
		if (param.isShowAll() && !param.isExport()) {
			return;
		}
		// 非导出时，相等的明细不放入缓存
		if (param.isExport() || (!param.isExport() && DetailDataTypeEnum.EQUAL != detailDataType)) {
			DataSet dataSet = builder.build();
			// 生成 cache 数据
			String batchNo = paramModel.getTaskInfo().getId() + detailDataType.getValue();
			String cacheTaskId = AppCacheHelper.getCacheTaskId();
			String dataSetCacheId = ReconServiceHelper.transferToCache(dataSet, paramModel.getTaskInfo().getId(),
					detailModel.getId());
			AppCacheHelper.putTaskCache(batchNo, cacheTaskId, dataSetCacheId);
		}
	}

	/**
	 * Chooses local or original-currency columns and the direction filter from the detail type
	 * and, for STATUS, from the plan's amount type; debit cases also restrict entries to entrydc
	 * '1', credit cases to '-1'.
	 */
	protected void getSelectField() {
		ReconAmountTypeEnum reconAmountType = planModel.getReconAmountType();
		DetailTypeEnum detailTypeEnum = paramModel.getDetailTypeEnum();
		switch (detailTypeEnum) {
		case DEBIT_DIFF:
			if (paramModel.isLocalCurrency()) {
				this.handVchDcFilter = new QFilter("entries.debitlocal", "!=", 0);
				this.selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
			} else {
				this.selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
				this.handVchDcFilter = new QFilter("entries.debitori", "!=", 0);
			}
			comDapFilters.add(new QFilter("entries.entrydc", "=", "1"));
			break;
		case CREDIT_DIFF:
			if (paramModel.isLocalCurrency()) {
				this.selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
				this.handVchDcFilter = new QFilter("entries.creditlocal", "!=", 0);
			} else {
				this.selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
				this.handVchDcFilter = new QFilter("entries.creditori", "!=", 0);
			}
			comDapFilters.add(new QFilter("entries.entrydc", "=", "-1"));
			break;
		case STATUS:
			if (paramModel.isLocalCurrency()) {
				switch (reconAmountType) {
				case DEBIT:
					this.selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
					this.handVchDcFilter = new QFilter("entries.debitlocal", "!=", 0);
					comDapFilters.add(new QFilter("entries.entrydc", "=", "1"));
					break;
				case CREDIT:
					this.selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
					this.handVchDcFilter = new QFilter("entries.creditlocal", "!=", 0);
					comDapFilters.add(new QFilter("entries.entrydc", "=", "-1"));
					break;
				// Other amount types read both sides with no direction filter.
				default:
					this.selector = "id,entries.debitlocal debit,entries.creditlocal credit,entries.account account,sourcebilltype srcentity";
					break;
				}
			} else {
				switch (reconAmountType) {
				case DEBIT:
					this.selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";

					this.handVchDcFilter = new QFilter("entries.debitori", "!=", 0);
					comDapFilters.add(new QFilter("entries.entrydc", "=", "1"));
					break;
				case CREDIT:
					this.selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
					this.handVchDcFilter = new QFilter("entries.creditori", "!=", 0);
					comDapFilters.add(new QFilter("entries.entrydc", "=", "-1"));
					break;
				default:
					this.selector = "id,entries.debitori debit,entries.creditori credit,entries.account account,sourcebilltype srcentity";
					break;
				}
			}
			break;
		default:
			break;
		}
		// Appended in every case, so a detail type not handled above leaves ',billstatus'.
		this.selector = this.selector + ",billstatus";
	}

	/**
	 * Moves every CAS entity group out of the map passed in, which changes that map, and returns
	 * those groups as a separate map.
	 */
	protected Map<String, List<BizDataParam>> getCasBizDataParam(Map<String, List<BizDataParam>> group) {
		Map<String, List<BizDataParam>> casBizDataParam = new HashMap<>(8);
		Set<Map.Entry<String, List<BizDataParam>>> entries = group.entrySet();
		for (final Iterator<Map.Entry<String, List<BizDataParam>>> iterator = entries.iterator(); iterator.hasNext();) {
			final Map.Entry<String, List<BizDataParam>> next = iterator.next();
			if (RelationServiceAdaptor.isCAS(next.getKey())) {
				casBizDataParam.computeIfAbsent(next.getKey(), p -> new ArrayList<>()).addAll(next.getValue());
				iterator.remove();
			}
		}
		return casBizDataParam;
	}

	/**
	 * Turns voucher rows into single-sided voucher rows until the count runs out, adding their
	 * amounts to the GL side of the summary. The argument is only null-checked; the rows are read
	 * using param's cached data set id.
	 */
	protected void dealOnlyHandVch(String vchCacheDataSetId) {
		if (vchCacheDataSetId == null) {
			return;
		}
		
		CachedDataSet cacheDataSet = Algo.getCacheDataSet(param.getVchCacheDataSetId());
		DataSet allVchDataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
		if (allVchDataSet == null) {
			return;
		}
		
		allVchDataSet = allVchDataSet.addNullField("dc");
		// dc is 0 for entries with a nonzero debit and 1 otherwise, so a voucher with both debit
		// and credit entries on one account gives two rows.
		allVchDataSet = allVchDataSet.updateField("dc", "case when debit <> 0 then 0 else 1 end");
		allVchDataSet = allVchDataSet.groupBy(new String[] { "id", "account","rptvchid", "rptvchno", "dc" }).sum("debit").sum("credit")
				.finish();

		Long taskId = paramModel.getTaskInfo().getId();
		int detailRestCount = getDetailRestCount(String.valueOf(taskId));
		ReconDiffSummeryModel reconDiffSummeryModel = new ReconDiffSummeryModel();
		List<Row> handVchList = new ArrayList<>(16);
		for (Row vch : allVchDataSet) {
			// The loop stops when no count remains.
			if (detailRestCount <= 0) {
				break;
			}
			Set<Long> accountIds = new HashSet<>(1);
			accountIds.add(vch.getLong("account"));

			Row onlyVchRow = createOnlyVchRow(vch, accountIds);
			handVchList.add(onlyVchRow);
			detailRestCount--;

			int dc = FrmRowUtil.getIntVal(onlyVchRow, "vchdc", -1);
			BigDecimal incrAmt = FrmRowUtil.getBigDecimal(onlyVchRow, "glamount", BigDecimal.ZERO);
			reconDiffSummeryModel.incrAmount(dc, false, false, incrAmt);
		}
		storeIntoCache(detailRowMeta, handVchList, DetailDataTypeEnum.HAND_VCH);
		AppCacheHelper.addList(taskId + ".detail.summery", SerializationUtils.toJsonString(reconDiffSummeryModel));
		updateDetailRestCount(String.valueOf(taskId), detailRestCount);
	}

	/**
	 * Rereads the cached hand-voucher and hand-bill rows of the task, asks
	 * ReconDetailRelationRepair which ids can be linked after all, and rewrites both caches
	 * without them.
	 */
	protected void relation(String taskId, Long planDetailId) {
		// 在内存里剔除手工凭证和手工业务单中已能关联上的数据
		List<Row> handVch = DetailDataFormat.getRowByType(taskId, DetailDataTypeEnum.HAND_VCH);
		List<Row> handBill = DetailDataFormat.getRowByType(taskId, DetailDataTypeEnum.HAND_BILL);
		Set<Long> ignoreIdSet = getIgnoreId(handVch, handBill);
		ignoreRow(taskId, handVch, ignoreIdSet, DetailDataTypeEnum.HAND_VCH, planDetailId);
		ignoreRow(taskId, handBill, ignoreIdSet, DetailDataTypeEnum.HAND_BILL, planDetailId);
	}

	/**
	 * Passes both lists to ReconDetailRelationRepair together; with no rows it returns an empty
	 * set without calling it.
	 */
	private Set<Long> getIgnoreId(List<Row> handVch, List<Row> handBill) {
		List<Row> diffList = new ArrayList<>(1000);
		if (handVch.size() > 0) {
			diffList.addAll(handVch);
		}
		if (handBill.size() > 0) {
			diffList.addAll(handBill);
		}
		Set<Long> ignoreIdSet = new HashSet<>(diffList.size());
		if (diffList.size() == 0) {
			return ignoreIdSet;
		}
		ignoreIdSet = ReconDetailRelationRepair.execute(diffList);
		return ignoreIdSet;
	}

	private void ignoreRow(String taskId, List<Row> cacheRows, Set<Long> ignoreIdSet, DetailDataTypeEnum detailDataType,
			Long planDetailId) {
		// With nothing to remove, the existing cache is left untouched.
		if (cacheRows.size() == 0 || ignoreIdSet.size() == 0) {
			return;
		}
		// A row is dropped when either its bill id or its voucher id is in the set.
		cacheRows.removeIf(it -> ignoreIdSet.contains(it.getLong("billid")) || ignoreIdSet.contains(it.getLong("vchid")));
		// 清除原缓存
		AppCacheHelper.removeAll(taskId + detailDataType.getValue());

		DataSetBuilder builder = Algo
				.create("updateDetailCache" + detailDataType.getValue())
				.createDataSetBuilder(detailRowMeta);
		for (Row row : cacheRows) {
			builder.append( row);
		}
		// The remaining rows are rebuilt into one data set and cached under the same task-and-type
		// key, even when every row was removed.
		DataSet dataSet = builder.build();

		// 生成 cache 数据
		String batchNo = taskId + detailDataType.getValue();
		String cacheTaskId = AppCacheHelper.getCacheTaskId();
		String dataSetCacheId = ReconServiceHelper.transferToCache(dataSet, Long.parseLong(taskId), planDetailId);
		AppCacheHelper.putTaskCache(batchNo, cacheTaskId, dataSetCacheId);
	}

	/**
	 * Detail row ids and virtual parent ids come from DB.genGlobalLongId.
	 */
	private long genGlobalLongId() {
		return DB.genGlobalLongId();
	}
	
	
	private DataSet filterDataSet(DataSet dataSet, final String field, final LongBitSet longBitSet) {
		if (dataSet == null) {
			return null;
		}
		if (longBitSet.cardinality() == 0) {
			return dataSet;
		}
		dataSet = dataSet.filter(new FilterFunction() {
			
			@Override
			public boolean test(Row row) {
				Long value = row.getLong(field);
				return !longBitSet.get(value);
			}
		});
		return dataSet;
	}

}
