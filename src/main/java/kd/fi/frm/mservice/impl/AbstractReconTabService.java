/*
 * Reconciles one plan detail line of business data against general-ledger balances for a single
 * difference tab. execute drives the run: it fills assist info into planDetailModel, builds query
 * parameters, loads business data, asks the subclass for ledger data through getGlAmount, reshapes
 * the business assist dimensions according to the tab given by getReconTabIndex, then joins both
 * sides and keeps the outcome in reconCode. bizAssistDataMapping turns business assist values into
 * ledger-side values through configured dimension mappings and merges rows that land on the same
 * values. Each stage's timing is recorded against the task, and the run stops early whenever the
 * task is found finished.
 */
package kd.fi.frm.mservice.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.cache.frm.TaskTimeCacheHandler;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.FrmTaskStageEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.mservice.AssistMappingUtil;
import kd.fi.frm.mservice.algo.DistinctConcatAggFunction;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.model.AssistMappingModel;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshot;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshotHelper;

public abstract class AbstractReconTabService {

	/**
	 * Built from getClass(), so log lines carry the concrete subclass name.
	 */
	protected Log logger = LogFactory.getLog(getClass());

	protected ReconciliationParamModel paramModel;

	protected BizReconPlanDetailModel planDetailModel;

	protected BizReconPlanModel planModel;

	/**
	 * Starts with no result; execute sets fail when the joined business and ledger amounts
	 * differ and Pass when they agree, so a detail cut off before its comparison keeps none.
	 */
	protected ReconcilationResultEnum reconCode;

	public AbstractReconTabService(ReconciliationParamModel paramModel, BizReconPlanModel planModel,
			BizReconPlanDetailModel planDetailModel) {
		this.paramModel = paramModel;
		this.planDetailModel = planDetailModel;
		this.planModel = planModel;
	}

	public ReconcilationResultEnum getReconCode() {
		return reconCode;
	}

	/**
	 * Compared with AssistTypeEnum.Acct in execute to choose between mapping assist dimensions and
	 * blanking them.
	 */
	protected abstract int getReconTabIndex();

	/**
	 * Called by execute only after the assist, custom-parameter and business-data steps have run
	 * on planDetailModel.
	 */
	public abstract DataSet getGlAmount();

	/**
	 * The planModel argument feeds the query parameters, the join and the snapshot, while
	 * subclasses' getGlAmount reads the planModel field set in the constructor.
	 */
	public void execute(BizReconPlanModel planModel, Long orgId, String appId, DynamicObject dataRule,
			TaskInfo taskInfo, Boolean enablePlatformThreadPool, Map<String, Object> shardingInfo) {

		// Checked at the start and again after each slow query, so a finished task stops without
		// further work; an early return leaves reconCode unchanged.
		if (TaskDao.isTaskOver(taskInfo)) {
			// 任务已结束
			return;
		}

		// 处理辅助资料
		long start = System.currentTimeMillis();
		// Runs first because every later step receives planDetailModel with this assist info
		// already in place.
		ReconciliationUtil.planDetailAssist(planDetailModel, orgId, paramModel.getCurrency(),
				paramModel.getBookTypeId()); // 该处赋值planDetailModel中的辅助资料信息
		TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.DEAL_ASSIST.getValue(),
				planDetailModel.getId(), 0L, start, System.currentTimeMillis());

		// 处理自定义参数赋值
		start = System.currentTimeMillis();
		// The returned service is only passed on to getBizData.
		AbstractCustomParamService customParamService = CustomParamUtil.paramConversion(paramModel, planDetailModel,
				orgId);
		TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.CUSTOM_PARAM.getValue(),
				planDetailModel.getId(), 0L, start, System.currentTimeMillis());

		// 生成业务规则参数
		start = System.currentTimeMillis();
		List<BizDataParam> params = ReconciliationParmUtil.getDataRuleParam(planDetailModel, dataRule,
				planDetailModel.getAmountTypeList(), paramModel, orgId, planModel.getReconAmountType()); // 构建业务数据查询对象，即构造
																											// BizDataParam
																											// 实体对象
		TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(),
				FrmTaskStageEnum.BUILD_DATA_RULE_MODEL.getValue(), planDetailModel.getId(), 0L, start,
				System.currentTimeMillis());

		// 取业务方数据
		long bizStart = System.currentTimeMillis();
		DataSet bizDataSet = ReconServiceHelper.getBizData(paramModel, params, orgId, appId, taskInfo, planDetailModel,
				customParamService, enablePlatformThreadPool, shardingInfo);

		// bizStart is reused to hold the elapsed milliseconds instead of the start time; glStart
		// and mergeStart follow the same pattern after their time rows are written.
		bizStart = System.currentTimeMillis() - bizStart;
		logger.info("taikId:{},planDetailId:{},获取业务数据耗时：{}", taskInfo.getId(), planDetailModel.getId(), bizStart);
		DataSet bizDataSetCopy = null;
		// 业务数据快照
		if (paramModel.getBizSnapshotConfig().isSaveSnapshot()) {
			// The copy is taken before assist mapping and the join, so a snapshot holds the
			// business rows as loaded; it is saved further down only when the reconciliation
			// passes.
			bizDataSetCopy = bizDataSet.copy();
		}
		if (TaskDao.isTaskOver(taskInfo)) {
			// 任务已结束
			return;
		}
		// 取总账数据，并做汇总等处理
		long glStart = System.currentTimeMillis();
		DataSet glDataSet = getGlAmount();

		TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.QUERY_GL_DATA.getValue(),
				planDetailModel.getId(), 0L, glStart, System.currentTimeMillis());
		glStart = System.currentTimeMillis() - glStart;
		logger.info("taikId:{},planDetailId:{},获取总账数据耗时：{}", taskInfo.getId(), planDetailModel.getId(), glStart);
		if (TaskDao.isTaskOver(taskInfo)) {
			// 任务已结束
			return;
		}
		// Every tab other than the account tab maps assist dimensions; the account tab only adds
		// the eight show fields as nulls, so both paths give the join app_show_assist1 to
		// app_show_assist8.
		if (getReconTabIndex() != AssistTypeEnum.Acct.getValue()) {
			// 按辅助资料差异页签，处理辅助资料维度映射
			bizDataSet = bizAssistDataMapping(bizDataSet);
		} else {
			// 按科目差异页签，辅助资料维度显示字段置空
			bizDataSet = bizDataSet.addNullField(new String[] { "app_show_assist1", "app_show_assist2",
					"app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6", "app_show_assist7",
					"app_show_assist8" });
		}
		// 业务数据与总账数据合并
		paramModel.getFrmLogger().logDataSet("before joinDataSet bizdata", bizDataSet);
		paramModel.getFrmLogger().logDataSet("before joinDataSet gldata", glDataSet);
		long mergeStart = System.currentTimeMillis();
		// This single flag decides between recording fail and saving the business snapshot.
		boolean reconEqual = ReconServiceHelper.joinDataSet(paramModel, planModel, planDetailModel, bizDataSet,
				glDataSet, getReconTabIndex());

		TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.BIZ_GL_COMPARE.getValue(),
				planDetailModel.getId(), 0L, mergeStart, System.currentTimeMillis());
		mergeStart = System.currentTimeMillis() - mergeStart;
		logger.info("taikId:{},planDetailId:{},合并业务与总账数据耗时：{}", taskInfo.getId(), planDetailModel.getId(), mergeStart);
		if (!reconEqual) {
			reconCode = ReconcilationResultEnum.fail;
		} else {
			reconCode = ReconcilationResultEnum.Pass;
			// 保存业务数据快照
			if (bizDataSetCopy != null) {
				BizPeriodSnapshot bizPeriodSnapshot = BizPeriodSnapshotHelper.convertDataSetToSnapshot(bizDataSetCopy,
						paramModel, planDetailModel);
				bizPeriodSnapshot.setBizOrgIds(paramModel.getBizOrgIds());
				bizPeriodSnapshot.setPlanId(planModel.getId());
				bizPeriodSnapshot.setRuleId(planModel.getRuleId());
				bizPeriodSnapshot.setAppId(appId);
				BizPeriodSnapshotHelper.getSnapshotService().saveSnapshot(bizPeriodSnapshot, "");
			}
		}
	}

	/**
	 * Returns currency, rules, assist1_app to assist8_app holding the ledger-side values,
	 * app_show_assist1 to app_show_assist8 and the four amount fields. For each ledger dimension N
	 * the value is either the business value copied through, or the id found by matching the
	 * combined business values against the mapping data, with rows sharing the same mapped values
	 * summed together.
	 */
	public DataSet bizAssistDataMapping(DataSet bizDataSet) {
		// 辅助资料维度显示字段集合
		List<String> assistShowFields = new ArrayList<>(Arrays.asList(new String[] { "app_show_assist1",
				"app_show_assist2", "app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6",
				"app_show_assist7", "app_show_assist8" }));
		// 生成辅助资料维度存储映射值字段
		bizDataSet = bizDataSet.addNullField(new String[] { "app_map_assist1", "app_map_assist2", "app_map_assist3",
				"app_map_assist4", "app_map_assist5", "app_map_assist6", "app_map_assist7", "app_map_assist8" });
		// 对账方案设置的辅助资料对照方案
		Map<String, Long> assistDataMapping = planDetailModel.getAssistDataMapping();
		// 业务字段序号集合
		Map<String, Integer> bizAssistIndexMap = planDetailModel.getBizAssistIndexMap();
		// 总账字段序号集合
		Map<String, Integer> glAssistIndexMap = planDetailModel.getGlAssistIndexMap();
		// 当前存在多字段合并的辅助属性序号
		List<Integer> mappingGroupConcatFields = new ArrayList<>();
		// Keys are ledger assist dimension keys and values zero-based positions, so position 0
		// gives field suffix 1 for the show and map fields.
		for (Map.Entry<String, Integer> glAssistEntry : glAssistIndexMap.entrySet()) {
			String asstDimKey = glAssistEntry.getKey();
			// 总账辅助维度字段对应的数字号
			int asstDimSeq = 1 + glAssistEntry.getValue();
			Long mappingId = assistDataMapping.get(glAssistEntry.getKey());
			// A null or 0 mapping id means no mapping: for example ledger position 0 and business
			// index 3 give app_show_assist1 and app_map_assist1 both taken from assist3_app.
			if (mappingId == null || mappingId == 0l) {
				// 未设置维度映射时，直接用业务辅助资料维度值作为显示值和映射值
				int bizAssistSeq = bizAssistIndexMap.get(asstDimKey);
				assistShowFields.remove("app_show_assist" + asstDimSeq);
				bizDataSet = bizDataSet.addField("assist" + bizAssistSeq + "_app",
						"app_show_assist" + asstDimSeq);
				bizDataSet = bizDataSet.updateField("app_map_assist" + asstDimSeq, "assist" + bizAssistSeq + "_app");
				continue;
			}
			// 辅助资料聚合功能
			AssistMappingModel assistMappingInfo = AssistMappingUtil.getAssistMappingInfo(mappingId,
					paramModel.getTaskInfo().getOrgId(), planDetailModel.getBizAssistIndexMap());
			// When the mapping cannot be loaded the dimension is skipped: its show field stays in
			// assistShowFields and ends up null, and its map field becomes 0 below.
			if (assistMappingInfo == null) {
				logger.warn("核算维度映射[{}]不存在，请检查对账方案配置", mappingId);
				continue;
			}
			// 业务字段序号集合
			final List<Tuple<String, Integer>> sortedMappingFields = assistMappingInfo.getBizAssistIndexMap().stream()
					.sorted(Comparator.comparing(tp -> bizAssistIndexMap.get(tp.item1))).collect(Collectors.toList());
			// 业务数据集中按照核算维度映射辅助资料维度字段集合
			final List<String> asstDimMappingBizDims = new ArrayList<>(bizAssistIndexMap.size());
			for (Tuple<String, Integer> mappingField : sortedMappingFields) {
				int seq = bizAssistIndexMap.get(mappingField.item1);
				asstDimMappingBizDims.add("assist" + seq + "_app");
			}
			// 获取原始字段集
			RowMeta rowMeta = bizDataSet.getRowMeta();
			// All current columns except the mapped source fields; the select below drops those
			// fields and adds the combined show field, e.g. concat(assist2_app,",",assist3_app)
			// app_show_assist3.
			List<String> queryFields = Arrays.stream(rowMeta.getFields()).map(Field::getName)
					.filter(key -> !asstDimMappingBizDims.contains(key)).collect(Collectors.toList());
			// 辅助资料维度显示字段值映射值计算，其他按原值返回
			queryFields.add(String.format("concat(%s) app_show_assist" + asstDimSeq,
					String.join(",\",\",", asstDimMappingBizDims)));
			// Removing the name keeps this show field from being nulled later; recording N makes
			// the grouping concatenate this show field instead of grouping by it.
			assistShowFields.remove("app_show_assist" + asstDimSeq);
			mappingGroupConcatFields.add(asstDimSeq);
			// Row-wise pass that fills app_map_assistN and copies every other column, so the
			// result keeps the rowMeta captured before the call.
			bizDataSet = bizDataSet.map(new MapFunction() {
				private static final long serialVersionUID = 5931480419734199762L;

				@Override
				public Object[] map(Row row) {
					// Joins the row's source values with commas in the sorted order; a null value
					// appends the text null.
					StringBuilder appendValBuilder = new StringBuilder();
					for (Tuple<String, Integer> mappingField : sortedMappingFields) {
						int seq = bizAssistIndexMap.get(mappingField.item1);
						String assistVal = row.getString("assist" + seq + "_app");
						appendValBuilder.append(assistVal).append(",");
					}
					// Drops the trailing comma.
					String appendVal = appendValBuilder.substring(0, appendValBuilder.length() - 1);
					// 辅助资料维度映射值
					long asstVal = -1l;
					List<Tuple<String[], Long>> mappingData = assistMappingInfo.getMappingData();
					for (Tuple<String[], Long> dataEntry : mappingData) {
						String[] datas = dataEntry.item1;
						String mapAppendVal = String.join(",", datas);
						// The first mapping entry whose values, comma-joined, equal the row's
						// joined values supplies the id; with no match the id stays -1, which the
						// split below tests for.
						if (mapAppendVal.equals(appendVal)) {
							asstVal = dataEntry.item2;
							break;
						}
					}
					Object[] rowVal = new Object[rowMeta.getFields().length];
					int index = 0;
					for (Field field : rowMeta.getFields()) {
						if (field.getName().equals("app_map_assist" + asstDimSeq)) {
							// 赋值辅助资料维度映射值
							rowVal[index++] = asstVal;
						} else {
							rowVal[index++] = row.get(field.getName());
						}
					}
					return rowVal;
				}

				@Override
				public RowMeta getResultRowMeta() {
					return rowMeta;
				}
			});
			// Must come after map, because the map reads the assistK_app source fields that this
			// select removes.
			bizDataSet = bizDataSet.select(queryFields.toArray(new String[0]));
		}

		// 将没有设置辅助资料维度映射值的显示字段设置为null
		bizDataSet = bizDataSet.addNullField(assistShowFields.toArray(new String[0]));
		// 将没有设置辅助资料维度映射值的值标识为0
		bizDataSet = bizDataSet.updateFields(
				new String[] { "app_map_assist1", "app_map_assist2", "app_map_assist3", "app_map_assist4",
						"app_map_assist5", "app_map_assist6", "app_map_assist7", "app_map_assist8" },
				new String[] {
						"case when app_map_assist1 is null then 0L else app_map_assist1 end",
						"case when app_map_assist2 is null then 0L else app_map_assist2 end",
						"case when app_map_assist3 is null then 0L else app_map_assist3 end",
						"case when app_map_assist4 is null then 0L else app_map_assist4 end",
						"case when app_map_assist5 is null then 0L else app_map_assist5 end",
						"case when app_map_assist6 is null then 0L else app_map_assist6 end",
						"case when app_map_assist7 is null then 0L else app_map_assist7 end",
						"case when app_map_assist8 is null then 0L else app_map_assist8 end" });
		// 找出需要进行辅助资料维度映射的数据和不需要映射的数据
		DataSet[] splitMappingDataSet = bizDataSet.splitByFilter(new String[] {
				"app_map_assist1 = -1 or app_map_assist2 = -1 or app_map_assist3 = -1 or app_map_assist4 = -1 or app_map_assist5 = -1 or app_map_assist6 = -1 or app_map_assist7 = -1 or app_map_assist8 = -1" },
				true);
		// Rows holding -1 in any map field found no mapping entry; only splitMappingDataSet[1] is
		// grouped and summed, while splitMappingDataSet[0] passes through row by row.
		DataSet originBizDataSet = splitMappingDataSet[0];
		DataSet needMappingBizDataSet = splitMappingDataSet[1];
		// 根据映射后的值进行合并
		// 分组集合,需要维度映射的值现在直接用app_map_assist*赋值了，所以这里不用再对其进行group by了
		List<String> groupByFields = new ArrayList<>(
				Arrays.asList(new String[] { "currency", "app_map_assist1", "app_map_assist2", "app_map_assist3",
						"app_map_assist4", "app_map_assist5", "app_map_assist6", "app_map_assist7", "app_map_assist8" }));
		// 不需要辅助资料维度映射的字段进行group by
		for (int i = 1; i <= 8; i++) {
			// Unmapped dimensions are grouped by their show value; mapped ones are grouped only by
			// map value, so different business combinations mapped to the same id collapse into
			// one row.
			if (!mappingGroupConcatFields.contains(i)) {
				groupByFields.add("app_show_assist" + i);
			}
		}
		// Example: two rows with dimension 1 mapped to id 5, show values A,B and C,D and debits 10
		// and 20 become one row with app_show_assist1 A,B;C,D and debit 30.
		GroupbyDataSet groupbyDataSet = needMappingBizDataSet.groupBy(groupByFields.toArray(new String[0]));
		for (Integer seq : mappingGroupConcatFields) {
			groupbyDataSet = groupbyDataSet.groupConcat("app_show_assist" + seq, "app_show_assist" + seq, ";");
		}
		// rules is merged with DistinctConcatAggFunction and the four amounts summed; columns
		// neither grouped nor aggregated are dropped.
		needMappingBizDataSet = groupbyDataSet
				.agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "rules", "rules")
				.sum("openingbalance_app").sum("debitamount_app").sum("creditamount_app").sum("closingbalance_app")
				.finish();
		needMappingBizDataSet = needMappingBizDataSet.select(new String[] { "currency", "rules",
				"app_map_assist1 assist1_app", "app_map_assist2 assist2_app", "app_map_assist3 assist3_app",
				"app_map_assist4 assist4_app", "app_map_assist5 assist5_app", "app_map_assist6 assist6_app",
				"app_map_assist7 assist7_app", "app_map_assist8 assist8_app", "app_show_assist1", "app_show_assist2",
				"app_show_assist3", "app_show_assist4", "app_show_assist5", "app_show_assist6", "app_show_assist7",
				"app_show_assist8", "openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app" });
		// Both parts get the same column list in the same order, with map fields renamed to
		// assistN_app, which the union needs.
		originBizDataSet = originBizDataSet.select(new String[] { "currency", "rules", "app_map_assist1 assist1_app",
				"app_map_assist2 assist2_app", "app_map_assist3 assist3_app", "app_map_assist4 assist4_app",
				"app_map_assist5 assist5_app", "app_map_assist6 assist6_app", "app_map_assist7 assist7_app",
				"app_map_assist8 assist8_app", "app_show_assist1", "app_show_assist2", "app_show_assist3",
				"app_show_assist4", "app_show_assist5", "app_show_assist6", "app_show_assist7", "app_show_assist8",
				"openingbalance_app", "debitamount_app", "creditamount_app", "closingbalance_app" });
		bizDataSet = originBizDataSet.union(needMappingBizDataSet);
		return bizDataSet;
	}
}
