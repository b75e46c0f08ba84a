/*
 * Runs one summary reconciliation as a Runnable. It marks the task started in the database and the
 * cache, turns the summary parameter into a single-org, single-app reconciliation model, and hands
 * that model to the period-close reconciliation service. Any throwable is recorded on the task and
 * written to the cache as an error. Whatever happens, the finally step reads the task back from
 * the cache and reports the outcome to extension plugins on a separate thread.
 */
package kd.fi.frm.mservice.api.summary;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SummaryParam;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.IReconciliationService;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;
import kd.sdk.fi.frm.extpoint.summary.ISummaryDataHandler;

/**
 * 功能描述: 汇总对账任务,一个汇总对账参数对应一个任务
 */
public class SummaryTask implements Runnable{
    private final static Log logger = LogFactory.getLog(SummaryTask.class);

    public static final String TASK_TYPE = "fi.frm.summaryApi.task";
    /**
     * Supplies one org, period, book type, app, account numbers and recon data type. The single
     * org and app values each become a one-element set in the model.
     */
    private final SummaryParam summaryParam;
    /** 任务信息 */
    private final TaskInfo taskInfo;

    public SummaryTask(final SummaryParam summaryParam,
                       final TaskInfo taskInfo) {
        this.summaryParam = summaryParam;
        this.taskInfo = taskInfo;
    }

    @Override
    public void run() {

        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        try {
            //（1）更新缓存、DB 任务运行状态
            TaskDao.startTask(taskInfo, Instance.getInstanceId(), new Date(), SerializationUtils.toJsonString(summaryParam));
            // The cache must show DOING before the service runs, because callSummarySdk later
            // reads status and code only from the cache, not from this in-memory taskInfo.
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), null, null, TaskStatusEnum.DOING, null, null);

            //（2） 封装参数
            paramModel.setTaskInfo(taskInfo);
            Set<Long> orgIds = new HashSet<>(1);
            orgIds.add(summaryParam.getOrgId());
            paramModel.setOrgIds(orgIds);
            paramModel.setPeriodId(summaryParam.getPeriodId());
            paramModel.setBookTypeId(summaryParam.getBookTypeId());
            Set<String> appIds = new HashSet<>(1);
            appIds.add(summaryParam.getAppId());
            paramModel.setAppIds(appIds);
            paramModel.setDataType(DataTypeEnum.SUMMARY_API);
            paramModel.setOriResult(true);
            paramModel.setAccountNumbers(summaryParam.getAccountNumbers());
            paramModel.setReconDataTypeEnum(summaryParam.getReconDataTypeEnum());
            // 创建对账服务
            IReconciliationService  service = new ReconciliationPeriodCloseService(paramModel);
            // 对账
            service.execute();


        } catch (Throwable t) {
            // Throwable is caught, errors included, so a failure never leaves the cached status at
            // DOING. Both the short message and the full trace are added to the task errors, and
            // the full trace is logged.
            String error = ThrowableHelper.toString(t);
            logger.error("对账报错:应用Id:" + taskInfo.getAppId() + ",错误信息:" + error);
            taskInfo.setCode(ReconcilationResultEnum.error);
            taskInfo.addError(t.getMessage(),error);
            // 任务最新状态为结束
            taskInfo.setStatus("3");
            taskInfo.setPercent(100);
            taskInfo.setTaskStatus(TaskStatusEnum.ERROR);
            String[] errorInfo = taskInfo.getError();
            // This cache write is what callSummarySdk reads back afterwards. Its error code and
            // ERROR status both lead to success false in the plugin payload.
            AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(),
                    "3", TaskStatusEnum.ERROR, null, errorInfo);
        } finally {

            // 调用扩展组件
            callSummarySdk(taskInfo, paramModel);

        }
    }

    /**
     * Builds the plugin payload from the cached task, not from the passed taskInfo. ERROR or an
     * error code gives success false with the first cached error. STOPPED gives success false with
     * the stopped display name. FINISHED gives the cached code index and name. Any other status
     * keeps success true with the Pass code and a null message. It relies on run having written
     * the cache entry for this batch and task.
     */
    private void callSummarySdk(TaskInfo taskInfo, ReconciliationParamModel paramModel) {
        boolean success = true;
        String code =  ReconcilationResultEnum.Pass.getIndexString();
        String message = null;
        Map<String,Object> sdkParam = new HashMap<>(4);
        String batchNo = taskInfo.getBatchNo();
        Long taskId = taskInfo.getId();
        String cacheTaskStr = AppCacheHelper.getTaskCache(batchNo,String.valueOf(taskId));
        TaskInfo cacheTaskInfo = SerializationUtils.deSerializeFromBase64(cacheTaskStr);
        TaskStatusEnum taskStatus = cacheTaskInfo.getTaskStatus();

        if(TaskStatusEnum.ERROR == taskStatus  || ReconcilationResultEnum.error == cacheTaskInfo.getCode()){
            success = false;
            code = ReconcilationResultEnum.error.getIndexString();
            message = cacheTaskInfo.getError()[0];
        }else if(TaskStatusEnum.STOPPED == taskStatus){
            success = false;
            code = ReconcilationResultEnum.error.getIndexString();
            message = TaskStatusEnum.STOPPED.getDisplayName();
        }else if(TaskStatusEnum.FINISHED == taskStatus){
            code = cacheTaskInfo.getCode().getIndexString();
            message = cacheTaskInfo.getCode().getName();
        }
        sdkParam.put("success",success);
        sdkParam.put("code",code);
        sdkParam.put("message",message);
        sdkParam.put("taskId",taskId);

        // 调用扩展插件,任务完成时附带汇总数据,在单独线程中执行
        PluginProxy<ISummaryDataHandler> pluginProxy = PluginProxy.create(null, ISummaryDataHandler.class, "FI_FRM_SUMMARY_DATA_HANDLER_EXTEND", null);
        // callReplace hands each registered ISummaryDataHandler to this lambda. Each handler runs
        // on a one-off thread named after taskId, so run returns without waiting for the plugins.
        // Each handler gets its own copy of sdkParam, and the returned null is not used.
        pluginProxy.callReplace((p) -> {
            String threadName = "summarytask_callsdk_" + taskId;
            Map<String,Object> handlerParam = new HashMap<>(sdkParam);

            ThreadPools.executeOnce(threadName, () -> {
                if(TaskStatusEnum.FINISHED == cacheTaskInfo.getTaskStatus()){
                    // The summary DataSet is built only for FINISHED tasks, inside the plugin
                    // thread. It uses the taskId, the cached plan id and the same paramModel that
                    // drove the reconciliation.
                    DataSet data = SummaryDataBuilder.build(taskId,cacheTaskInfo.getPlanId(),paramModel);
                    handlerParam.put("data",data);
                }
                p.handleSummaryData(handlerParam);
            });
            return null;
        });


    }

}
