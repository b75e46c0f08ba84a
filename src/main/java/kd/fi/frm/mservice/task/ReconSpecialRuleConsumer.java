/*
 * Consumes a queued reconciliation message for one plan detail under a special data rule,
 * validates it against the stored task, then runs the reconciliation for that entry. The first try
 * block only decodes and checks the message; any failure there marks the task ERROR (when it was
 * loaded) and acks the message. The second stage sets assist dimensions and custom parameters,
 * then either queries business data through BizDataService or, when only GL data is wanted, loads
 * an optional business balance snapshot, before running ReconBizDataRuleEntryTask. Each stage's
 * elapsed time is written to TaskTimeCacheHandler keyed by task and plan detail id.
 */
package kd.fi.frm.mservice.task;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.TaskTimeCacheHandler;
import kd.fi.frm.common.enums.FrmTaskStageEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationParmUtil;
import kd.fi.frm.common.util.ReconciliationUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.bizdata.ext.custom.AbstractCustomParamService;
import kd.fi.frm.mservice.bizdata.ext.custom.CustomParamUtil;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshot;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshotHelper;

/**
 * @Description 对账消息队列消费处理 （特殊规则）
 **/
public class ReconSpecialRuleConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(ReconSpecialRuleConsumer.class);


    /**
     * The message is expected to be a Map carrying typed values (Long ids, a ReconAmountTypeEnum,
     * a Set of org ids, an Integer tab) plus JSON strings for the models; a wrong type or a
     * missing key throws inside the first try and ends in the catch below.
     */
    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker ack) {
        logger.info("recon task receive message {}", message);
        TaskInfo taskInfo = null;
        BizDataSourceConfig bizConfig = null;
        BizReconPlanDetailModel planDetailModel = null;
        ReconciliationParamModel reconParamModel = null;
        BizDataParam bizParam = null;
        boolean onlyGlData = false;
        Map<String,Object> shardingInfo = null;
        Long bookTypeId = null;
        Long dataRuleId ;
        ReconAmountTypeEnum reconAmountTypeEnum;
        try {
            Map<String, Object> param = (Map<String, Object>) message;
            dataRuleId = (Long) (param.get("dataRuleId")) ;
            bookTypeId = (Long) param.get("bookTypeId");
            reconAmountTypeEnum = (ReconAmountTypeEnum) param.get("reconAmountType");
            Object taskId = param.get("taskId");

            // The id goes through String.valueOf, so a Long, Integer or numeric String all parse;
            // a missing id becomes "null" and throws, and then taskInfo stays null, so the catch
            // only acks.
            taskInfo = TaskDao.getTaskInfo(Long.parseLong(String.valueOf(taskId)));
            if (taskInfo == null) {
                logger.warn("recon task[{}] not exists!", taskId);
                ack.ack(messageId);
                return;
            }

            // 状态判断
            TaskStatusEnum taskStatus = taskInfo.getTaskStatus();
            // Tasks already in a terminal state are acked and skipped, so late or redelivered
            // messages do no work and do not change the status.
            if (TaskStatusEnum.FINISHED == taskStatus
                    || TaskStatusEnum.ERROR == taskStatus
                    || TaskStatusEnum.STOPPED == taskStatus) {
                logger.warn("recon task[{}] not running!", taskId);
                ack.ack(messageId);
                return;
            }

            reconParamModel = SerializationUtils
                    .fromJsonString(param.get("reconParam").toString(), ReconciliationParamModel.class);
            String planDetailModelStr = (String) param.get("planDetailModel");
            planDetailModel = SerializationUtils.fromJsonString(planDetailModelStr, BizReconPlanDetailModel.class);
            shardingInfo = (Map<String, Object>) param.get("shardingInfo");

            // Both branches depend on this flag: when true, bizParam, bizConfig and org ids are
            // never read, and bizConfig stays null for the rest of the method. A missing flag
            // throws here and the task is marked ERROR.
            onlyGlData = Boolean.parseBoolean(param.get("onlyGlData").toString());
            if (!onlyGlData) {
                bizParam = SerializationUtils
                        .fromJsonString(param.get("bizParam").toString(), BizDataParam.class);
                bizConfig = SerializationUtils
                        .fromJsonString(param.get("bizConfig").toString(), BizDataSourceConfig.class);

                Set<Long> bizOrgIds = (Set<Long>) param.get("bizOrgIds");
                taskInfo.setBizOrgIds(bizOrgIds);
            }
            // The JSON decoding can yield null models; these are treated like a bad message, the
            // task is set to ERROR and the raw message is appended to the second error text.
            if (reconParamModel == null || planDetailModel == null
                    || (!onlyGlData && bizConfig == null)) {
                ack.ack(messageId);
                String errorMsg = ResManager.loadKDString("参数传递异常，请重新发起对账。", "ReconSpecialRuleConsumer_0", "fi-frm-mservice");
                AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null,
                        null, TaskStatusEnum.ERROR, null, new String[]{errorMsg, errorMsg + message});
                return;
            }
        } catch (Exception e) {
            logger.error("数据消费异常", e);
            if (taskInfo != null) {
                String errorMsg = ResManager.loadKDString("参数传递异常，请重新发起对账。", "ReconSpecialRuleConsumer_0", "fi-frm-mservice");
                AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), null,
                        null, TaskStatusEnum.ERROR, null, new String[]{errorMsg, errorMsg});
            }
            ack.ack(messageId);
            return;
        }

        // Every value read in the try block is definitely assigned here, because each failure path
        // in that block returns. A failure from the assist set-up on is caught below: the message
        // is acked and the task set to ERROR.
        try {
            Long orgId = taskInfo.getOrgId();
            //设置辅助维度
            long start = System.currentTimeMillis();
            ReconciliationUtil.planDetailAssist(planDetailModel, orgId,reconParamModel.getCurrency(),bookTypeId);
            // Stages not tied to a business rule are recorded with rule id 0; only the business data
            // query below passes a real rule id.
            TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.DEAL_ASSIST.getValue(),
                    planDetailModel.getId(), 0L, start, System.currentTimeMillis());

            // The data rule fetched for this id and amount type is what setCustomParam reads, so it
            // must be loaded before the custom parameter service is built.
            DynamicObject dataRule = ReconciliationUtil.getDataRule(dataRuleId,reconAmountTypeEnum);

            // 设置自定义参数和自定义参数服务类
            CustomParamUtil.setCustomParam(reconParamModel, dataRule);
            start = System.currentTimeMillis();
            // The service built here is handed to BizDataService later, so the custom parameters must
            // already be set on reconParamModel.
            AbstractCustomParamService customParamService = CustomParamUtil.paramConversion(reconParamModel, planDetailModel, orgId);
            TaskTimeCacheHandler.addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.CUSTOM_PARAM.getValue(),
                    planDetailModel.getId(), 0L, start, System.currentTimeMillis());

            List<Map<String, Set<Long>>> bizAssistIdSetMapList = ReconciliationParmUtil.getBizAssistSetFromBizFilter(planDetailModel);
            Map<String, Object> param = (Map<String, Object>) message;
            //标记对账方案分录使用的业务规则分录为执行中
            TaskDao.startExecutePlanEntry(taskInfo.getId(), planDetailModel.getId());

            //设置对账参数使用的任务
            reconParamModel.setTaskInfo(taskInfo);
            // 获取业务数据
            int reconTab = (Integer) param.get("reconTab");
            int bizDataCount = 0;
            String bizDataSetId = "";
            // The task is built before the branch so the snapshot branch can attach its data set
            // to it.
            ReconBizDataRuleEntryTask task = new ReconBizDataRuleEntryTask(reconParamModel, planDetailModel, reconTab);

            if (!onlyGlData) {
                // bizParam arrives without the source config, org, assist maps and biz assist id
                // sets; they are filled in here from the decoded config and plan detail before the
                // service runs.
                bizParam.setSourceConfig(bizConfig);
                bizParam.setAcctOrgID(orgId);
                bizParam.setAssistIndexMap(planDetailModel.getBizAssistIndexMap());
                bizParam.setAssistType(planDetailModel.getAssistType());
                bizParam.setBizAssistIdSetMapList(bizAssistIdSetMapList);
                ReconciliationUtil.initSysParam(reconParamModel, bizParam.getAppNumber());
                BizDataService bizDataService = new BizDataService(bizParam, reconParamModel);
                bizDataService.setCustomParamService(customParamService);
                bizDataService.setShardingInfo(shardingInfo);

                start = System.currentTimeMillis();
                bizDataService.execute();
                TaskTimeCacheHandler
                        .addTaskTimeCacheRow(taskInfo.getId(), FrmTaskStageEnum.QUERY_BIZ_DATA.getValue(),
                                planDetailModel.getId(), bizDataService.getRuleId(),
                                start, System.currentTimeMillis());
                bizDataSetId = bizDataService.getDataResult().getResultCacheId();
                bizDataCount = bizDataService.getDataResult().getDataSize();
                // A null cache id is stored as an empty string, so the rule entry record always
                // gets a non-null data set id.
                if (bizDataSetId == null) {
                    bizDataSetId = "";
                }

                // 更新对账任务实体规则分录执行状态为已执行
                TaskDao.finishExecuteRuleEntry(taskInfo.getId(), bizConfig.getRuleEntryId(),
                        planDetailModel.getTaskEntryId(), bizDataCount, bizDataSetId);
                // 更新环境任务存储的状态
                AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(),
                        null, null, null, 1, null);
                logger.info("规则分录ruleEntry{}执行完成", bizConfig.getRuleEntryId());
            } else {
                //获取业务余额快照
                if (planDetailModel.getBizBalanceSnapshotId() != null) {
                    BizPeriodSnapshot snapshot = BizPeriodSnapshotHelper.getSnapshotService()
                            .getSnapshotById(planDetailModel.getBizBalanceSnapshotId());
                    DataSet dataSet = BizPeriodSnapshotHelper.buildSnapDataSet(reconParamModel, snapshot,
                            planDetailModel.getBizAssistIndexMap());
                    task.addSnapshotDataSet(dataSet);
                }
            }
            // Runs in both branches, after the business data or snapshot stage has finished.
            task.call();
        } catch (Exception e) {
            logger.error("任务执行异常", e);
            // Only the business data branch has a rule entry to mark failed; in the GL-only branch
            // bizConfig is null.
            if (!onlyGlData) {
                // 更新对账任务实体规则分录执行状态为执行异常
                TaskDao.failExecuteRuleEntry(taskInfo.getId(), bizConfig.getRuleEntryId(), planDetailModel.getTaskEntryId());
            }
            String errorTag = ThrowableHelper.toString(e);
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()),
                    null, null, TaskStatusEnum.ERROR, null, new String[]{errorTag, errorTag});
        } finally {
            // The message is acked whether the run succeeded or failed, so failures are recorded
            // through the task status and never retried by redelivery.
            ack.ack(messageId);
        }

    }


}
