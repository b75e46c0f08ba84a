/*
 * Runs as a Callable the closing step for one plan entry of a reconciliation task. Under a
 * distributed lock keyed by the task entry id, and only once TaskDao reports the entry's business
 * fetching finished, it merges the entry's cached business data sets, plus any snapshot set passed
 * to addSnapshotDataSet before call. It then loads the plan, fetches general-ledger amounts
 * through a service built for the entry's assist type, and compares both sides with joinDataSet.
 * The entry is recorded as Pass or fail, and a second lock per task id decides whether the whole
 * task is finished.
 */
package kd.fi.frm.mservice.task;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.TaskTimeCacheHandler;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.FrmTaskStageEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.ReconTabServiceExecutor;
import kd.fi.frm.mservice.impl.AbstractReconTabService;
import kd.fi.frm.mservice.impl.ReconServiceHelper;

/**
 * 多线程分录获取业务数据规则
 *
 */
public class ReconBizDataRuleEntryTask extends ReconServiceHelper implements Callable<Boolean> {

	private static final Log logger = LogFactory.getLog(ReconBizDataRuleEntryTask.class);

	private ReconciliationParamModel paramModel;

	private Integer reconTab;

	private BizReconPlanDetailModel planDetailModel;

	/**
	 * Optional extra business rows; null means none, otherwise mergeBizDataSet unions them with
	 * the cached sets, so addSnapshotDataSet must be called before call to take effect.
	 */
	private DataSet snapshotDataSet;

	public void addSnapshotDataSet(DataSet dataSet) {
		this.snapshotDataSet = dataSet;
	}

	/**
	 * @param reconTab        对账类型
	 */
	public ReconBizDataRuleEntryTask(ReconciliationParamModel paramModel, BizReconPlanDetailModel planDetailModel,
									 int reconTab) {
		this.paramModel = paramModel;
		if (paramModel.isAnalyzeMode()) {
			paramModel.setAnalyzeMode();
		}
		this.reconTab = reconTab;
		this.planDetailModel = planDetailModel;
	}

	@Override
	public Boolean call() throws Exception {
		Long taskEntryId = this.planDetailModel.getTaskEntryId();
		TaskInfo taskInfo = this.paramModel.getTaskInfo();
		try {
			// 针对同一个分录记录的对，取到锁才更新状态
			DLock lock = DLock.create("fi.frm.task.entry.FINISH." + taskEntryId);
			try {
				try (AlgoContext algoContext = Algo.newContext()) {
					// tryLock does not wait: a thread that misses the lock skips all work and
					// still returns true.
					if (lock.tryLock()) {
						logger.info("获取到分录结束更新状态锁，开始处理数据, taskEntryId = {}", taskEntryId);
						if (TaskDao.isExecutePlanEntryFinish(taskEntryId)) {
							logger.info("方案分录业务取数完成,taskId = {}, planEntryId = {}", taskInfo.getId(), planDetailModel.getId());
							// When the task is already over nothing more is done; the finally
							// blocks still run before the return.
							if (TaskDao.isTaskOver(taskInfo)) {
								// 任务已完成,直接结束后续流程
								return true;
							}
							// 取缓存中的任务信息
							String taskCache = AppCacheHelper.getTaskCache(taskInfo.getBatchNo(), taskInfo.getId().toString());
							TaskInfo cacheTaskInfo = SerializationUtils.deSerializeFromBase64(taskCache);
							// A missing cache entry throws here; the catch below turns that into
							// an ERROR task status and a false result.
							if (cacheTaskInfo == null) {
								throw new KDBizException(
										ResManager.loadKDString("对账任务的缓存数据已丢失，请重新发起对账。", "ReconBizDataRuleEntryTask_1",
												"fi-frm-mservice", new Object[0]));
							}
							logger.info("方案分录开始合并业务和总账数据,taskId = {}, planEntryId = {}", taskInfo.getId(), planDetailModel.getId());
							// DC设置
							Map<Long, Integer> dcMap = getDCMap(Collections.singletonList(this.planDetailModel));
							setDc(this.planDetailModel, dcMap);
							// 合并业务缓存的源数据
							DataSet sumDataSet = mergeBizDataSet(taskEntryId);
							// 1. 任务日志缓存
							ReconciliationUtil.initFrmLoggerCache(this.paramModel.getFrmLogger());
							// 2. 获取对账方案信息(组织,业务线)
							long orgId = taskInfo.getOrgId();
							if (paramModel.isApi()) {
								// In API mode the first org id from the parameter set replaces the
								// task's org; an empty set throws and ends in the catch block.
								orgId = this.paramModel.getOrgIds().toArray(new Long[0])[0];
							}
							// 性能日志打点----获取方案信息
							long start = System.currentTimeMillis();
							BizReconPlanModel planModel = ReconciliationUtil.getPlanModel(this.paramModel.getBookTypeId(), orgId,
									taskInfo.getAppId(), this.paramModel.getPeriodId(), null);
							// 存储性能打点日志
							TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(),
									FrmTaskStageEnum.BUILD_PLAN_MODEL.getValue(), 0, 0, start, System.currentTimeMillis());
							// Without a plan for this org nothing can be compared, so the entry
							// ends as an error rather than a fail.
							if (planModel == null) {
								throw new KDBizException(
										String.format(ResManager.loadKDString("组织“%s”未获取到对账方案。",
												"ReconBizDataRuleEntryTask_2", "fi-frm-mservice", new Object[0]), orgId));
							}

							// 3. 获取总账数据
							AbstractReconTabService reconTabService = ReconTabServiceExecutor
									.serviceBuilder(this.planDetailModel.getAssistType()).planModel(planModel)
									.paramModel(this.paramModel).detailModel(this.planDetailModel).build();
							// 获取总账数据
							start = System.currentTimeMillis();
							DataSet glDataSet = reconTabService.getGlAmount();
							TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(),
									FrmTaskStageEnum.QUERY_GL_DATA.getValue(), this.planDetailModel.getId(), 0, start,
									System.currentTimeMillis());

							// 4. 业务数据核算项映射
							// 如果是科目汇总，则补空的核算项字段
							if (reconTab != AssistTypeEnum.Acct.getValue()) {
								// Non-account reconciliation maps the business assist values to
								// display fields; the account branch instead adds the eight
								// app_show_assist columns as nulls, so later steps see the same
								// column names either way.
								sumDataSet = reconTabService.bizAssistDataMapping(sumDataSet);
							} else {
								sumDataSet = sumDataSet.addNullField(new String[]{
										"app_show_assist1"
										, "app_show_assist2", "app_show_assist3"
										, "app_show_assist4", "app_show_assist5"
										, "app_show_assist6", "app_show_assist7"
										, "app_show_assist8"});
							}

							// 5. 业务数据和总账数据关联比对
							start = System.currentTimeMillis();
							boolean reconEqual = joinDataSet(this.paramModel, planModel, this.planDetailModel, sumDataSet,
									glDataSet, reconTab);
							TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(),
									FrmTaskStageEnum.BIZ_GL_COMPARE.getValue(), this.planDetailModel.getId(), 0, start,
									System.currentTimeMillis());
							logger.info("方案分录总账取数完成,taskId = {}, planEntryId = {}", taskInfo.getId(),
									this.planDetailModel.getId());

							// A mismatch marks this entry fail; in OnlyStatus mode the whole task
							// is also set FINISHED with a fail result straight away, without
							// waiting for other entries.
							if (!reconEqual) {
								TaskDao.finishExecutePlanEntry(taskInfo.getId(), this.planDetailModel.getId(),
										ReconcilationResultEnum.fail);
								if (this.paramModel.getDataType() == DataTypeEnum.OnlyStatus) {
									AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(),
											String.valueOf(taskInfo.getId()), ReconcilationResultEnum.fail,
											taskInfo.getStatus(), TaskStatusEnum.FINISHED, null, null);
								}
							} else {
								TaskDao.finishExecutePlanEntry(taskInfo.getId(), this.planDetailModel.getId(),
										ReconcilationResultEnum.Pass);
							}
							// 更新对账进度
							DLock taskFinishLock = DLock.create("fi.frm.task.FINISH." + taskInfo.getId());
							try {
								// Waits up to 5000 ms; if the lock is not obtained the task-level
								// progress update is skipped and call still returns true.
								if (taskFinishLock.tryLock(5000)) {
									if (!TaskDao.isTaskOver(taskInfo)) {
										// Only the thread that sees every entry finished sets the
										// status to FINISHED and the percent to 100.
										if (TaskDao.isTaskAllFinish(taskInfo.getId())) {
											logger.info("分布式对账任务[{}]全部完成，更新任务状态...", taskInfo.getId());
											taskInfo.setTaskStatus(TaskStatusEnum.FINISHED);
											taskInfo.setPercent(100);
											AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(),
													taskInfo.getId().toString(), null, null, TaskStatusEnum.FINISHED, null,
													null);
										}
									} else {
										// 任务已完成,直接结束后续流程
										return true;
									}
								}
							} finally {
								taskFinishLock.unlock();
							}
						}
					}
				}
			} finally {
				lock.unlock();
			}
			return true;
		} catch (Throwable e) {
			// Catches every Throwable, lock and data errors included; the error text is stored
			// twice in the status update and the task is marked ERROR.
			logger.error("对账获取业务数据ID报错", e);
			String errorMsgTag = ThrowableHelper.toString(e);
			AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
					ReconcilationResultEnum.error, null, TaskStatusEnum.ERROR, null, new String[]{errorMsgTag, errorMsgTag});
			return false;
		}
	}

	/**
	 * Unions all cached data sets recorded for the entry, in the set's iteration order, then the
	 * snapshot, and hands the result to sumDataSet. If there are no cache ids and no snapshot,
	 * bizDataSet stays null when passed on.
	 */
	public DataSet mergeBizDataSet(Long taskEntryId) {
		// 将分录下所有缓存合并
		Set<String> taskEntryDetailCachedId = TaskDao.getTaskEntryDetailCachedId(taskEntryId);
		DataSet bizDataSet = null;
		// 处理后的业务数据需查询基础资料字段
		Map<String, Set<Long>> needQueryBasedata = new HashMap<>(10);
		// When reconTab is not 1 the rows are also scanned for assist base-data ids, which
		// sumDataSet receives in needQueryBasedata; otherwise that map stays empty.
		if (reconTab != AssistTypeEnum.Acct.getValue()) {
			// 按核算项序号反查核算项
			Map<String, Integer> originAssistIndexMap = planDetailModel.getBizAssistIndexMap();
			Map<Long, Map<Integer, String>> assistIndexMap = new HashMap<>();
			Map<Integer, String> indexAssitMap = new HashMap<>(10);
			// Inverts name-to-index into index-to-name so assist positions 1 to 8 can be resolved;
			// if two names share an index, the later one wins.
			originAssistIndexMap.forEach((k, v) -> {
				indexAssitMap.put(v, k);
			});
			assistIndexMap.put(planDetailModel.getId(), indexAssitMap);
			for (String id : taskEntryDetailCachedId) {
				CachedDataSet cacheDataSet = Algo.getCacheDataSet(id);
				getBizDataBaseDataMap(planDetailModel.getId(), assistIndexMap, needQueryBasedata, cacheDataSet);
				if (bizDataSet == null) {
					// Each cached set is converted with its own new "frm" Algo and then unioned
					// with the sets before it.
					bizDataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
				} else {
					bizDataSet = bizDataSet.union(cacheDataSet.toDataSet(Algo.create("frm"), false));
				}
			}
		} else {
			for (String id : taskEntryDetailCachedId) {
				CachedDataSet cacheDataSet = Algo.getCacheDataSet(id);
				if (bizDataSet == null) {
					bizDataSet = cacheDataSet.toDataSet(Algo.create("frm"), false);
				} else {
					bizDataSet = bizDataSet.union(cacheDataSet.toDataSet(Algo.create("frm"), false));
				}
			}

		}
		if (snapshotDataSet != null) {
			if(bizDataSet==null){
				bizDataSet=snapshotDataSet;
			}else {
				bizDataSet = bizDataSet.union(snapshotDataSet);
			}
		}
		// 汇总业务数据
		return sumDataSet(bizDataSet, paramModel,
				planDetailModel.getBalanceDc(),
				planDetailModel.getBizBalanceSnapshotId(),
				needQueryBasedata,
				planDetailModel.getBizAssistIndexMap());
	}

	/**
	 * Fills needQueryBasedata with the non-zero assist ids found in every row, grouped by assist
	 * name. Example: index map {1:"a", 2:"b"} and a row with assist1_app = 5 and assist2_app = 0
	 * give a → {5} and b → {}.
	 */
	private void getBizDataBaseDataMap(Long plandetailid, Map<Long, Map<Integer, String>> assistIndexMap, Map<String, Set<Long>> needQueryBasedata, CachedDataSet cacheDataSet) {
		// Reads all rows of the cached set at once, from row 0 to its row count.
		for (Row row : cacheDataSet.getList(0, cacheDataSet.getRowCount())) {
			Map<Integer, String> assistBitMap = assistIndexMap.get(plandetailid);
			for (int i = 1; i <= 8; i++) {
				Object assistValue = row.get("assist" + i + "_app");
				// Positions are taken in order, so a missing name at position i also skips every
				// higher position, even if a later one is mapped.
				if (assistBitMap.get(i) == null) {
					//核算项不足8项 不循环了
					break;
				}
				// The set is created for each mapped assist name even when no row supplies an id
				// for it.
				Set<Long> assistIdSet = needQueryBasedata.computeIfAbsent(assistBitMap.get(i), k -> {
					return new HashSet<>(20);
				});
				// Null and 0L count as no value; other values are cast to Long, so a non-Long
				// value here throws.
				if (assistValue != null && !Objects.equals(assistValue,0L)) {
					assistIdSet.add((Long) assistValue);
				}
			}
		}
	}


}
