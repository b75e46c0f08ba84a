/*
 * Runs the reconciliation API and the snapshot and summary API calls. For a reconciliation,
 * execute hands the JSON parameter to innerExecute, which parses it and saves and caches a
 * frm_task in its own transaction. It then resolves the app and account-book type into the
 * parameter model through setAcctBooksTypeId, runs the init or period-close service, and polls the
 * task cache in getResult before turning the task code into a returned JSON string or a
 * KDBizException. The task cache, keyed by batch number and task id, is the shared state:
 * buildTask seeds it, setErrorResult and the services update it, and the finally block in execute
 * reads it to persist the final status. The snapshot methods report success and message in a map
 * instead of throwing, while getSummaryData starts a background task and returns its id.
 */
package kd.fi.frm.mservice;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.cache.frm.TaskTimeCacheHandler;
import kd.fi.frm.common.constant.ReconciliationFormConstant;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.enums.SummaryApiCodeEnum;
import kd.fi.frm.common.model.ReconciliationParam;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SummaryParam;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.AppBookConfig;
import kd.fi.frm.common.util.DapCache;
import kd.fi.frm.common.util.DapUtil;
import kd.fi.frm.common.util.RecAccountBookResult;
import kd.fi.frm.common.util.RecAccountBookUtil;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.api.FrmApiParamHandler;
import kd.fi.frm.mservice.api.FrmApiResultHandler;
import kd.fi.frm.mservice.api.ReconciliationService;
import kd.fi.frm.mservice.api.summary.SummaryTask;
import kd.fi.frm.mservice.impl.AbstractReconciliationService;
import kd.fi.frm.mservice.impl.ReconciliationInitService;
import kd.fi.frm.mservice.impl.ReconciliationPeriodCloseService;
import kd.fi.frm.mservice.snapshot.BizPeriodSnapshotHelper;
import kd.fi.frm.mservice.snapshot.DisableReasonEnum;
import kd.fi.frm.mservice.snapshot.ISnapshotService;
import kd.fi.frm.mservice.snapshot.ReconConfigCheckHelper;

/**
 * @Description: bos-api实现类
 */
public class ReconciliationServiceImpl implements ReconciliationService, ReconciliationFormConstant {

    private static final Log logger = LogFactory.getLog(ReconciliationServiceImpl.class);

    /**
     * Public entry point, run with any caller transaction suspended through TX.notSupported, so
     * that the task created inside innerExecute commits in its own requiresNew transaction. A
     * KDBizException is rethrown unchanged, and any other Throwable is wrapped into one with the
     * generic error code.
     */
    @Override
    public String execute(String paramStr) {
        logger.info("frm_api_param:" + paramStr);

        String result = null;
        // Created here rather than in innerExecute so that the finally block can still reach the
        // task info and flags when innerExecute throws.
        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        paramModel.setApi(true);
        TaskInfo taskInfo = null;
        try(TXHandle txHandle = TX.notSupported();) {
            result = innerExecute(paramModel, paramStr);
            taskInfo = paramModel.getTaskInfo();
        } catch (KDBizException e) {
            logger.error("接口对账异常", e);
            throw e;

        } catch (Throwable e) {
            logger.error("接口对账异常", e);
            // The error text is the exception message followed by "_", or the full stack text from
            // ThrowableHelper when the message is empty. For example, a message "timeout" becomes
            // "timeout_".
            throw new KDBizException(e, new ErrorCode(ReconcilationResultEnum.error.getIndexString(), StringUtils.isEmpty(e.getMessage()) ? ThrowableHelper.toString(e):e.getMessage() + "_"),
                ThrowableHelper.toString(e));
        } finally {
            // 支持异步，如果为异步先取缓存的信息
            if (paramModel.getTaskInfo() != null) {
                // The cached copy is preferred over paramModel's task because setErrorResult and
                // the reconciliation services record their status in the cache, not in the model's
                // object.
                String taskCache = AppCacheHelper.getTaskCache(paramModel.getTaskInfo().getBatchNo(), String.valueOf(paramModel.getTaskInfo().getId()));
                if (StringUtils.isNotEmpty(taskCache)) {
                    taskInfo = SerializationUtils.deSerializeFromBase64(taskCache);
                }
                // consumed is set true right after the task is built, so this persistence step
                // runs only for tasks that innerExecute actually created.
                boolean consumed = paramModel.getTaskInfo().isConsumed();
                if (taskInfo != null && consumed) {
                    // Status is written to the database when the task is FINISHED, or when MQ is
                    // off and it is still DOING. With MQ on, a DOING task is not written here. An
                    // ERROR task is failed in TaskDao and its time entry saved instead.
                    if ((!paramModel.isEnableMq() && taskInfo.getTaskStatus() == TaskStatusEnum.DOING) || TaskStatusEnum.FINISHED == taskInfo.getTaskStatus()) {
                        AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), taskInfo.getId().toString(), taskInfo.getCode(),
                            taskInfo.getStatus(), taskInfo.getTaskStatus(), null, taskInfo.getError());
                    } else if (taskInfo.getTaskStatus() == TaskStatusEnum.ERROR) {
                        TaskDao.failTask(taskInfo.getBatchNo(), taskInfo.getId());
                        TaskTimeCacheHandler.saveTaskTimeEntry(taskInfo.getId());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the serialised parameter model when the reconciliation passes and throws a
     * KDBizException otherwise. The one exception is a book-resolution outcome of moreBook, noBook
     * or notonly without the original-result flag, which finishes the task with that code and
     * returns null.
     */
    public String innerExecute(ReconciliationParamModel paramModel, String paramStr){
        String apiResult = "";
        TaskInfo taskInfo = null;
        ReconciliationResult result = new ReconciliationResult();
        try {
            logger.info(String.format("调用对账API：param=%s", paramStr));

            // 入参转换
            ReconciliationParam param = SerializationUtils.fromJsonString(paramStr, ReconciliationParam.class);
            // A parameter string that deserialises to null is rejected before any task exists, so
            // the catch below takes its no-task path.
            if (param == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("“对账参数”不正确（param：%1$s）。", "ReconciliationServiceImpl_1", "fi-frm-mservice", new Object[0]), paramStr));
            }

            // These flags are copied before the task is built so that the catch block and the
            // finally block in execute can read isOriResult and isEnableMq even when task creation
            // fails.
            paramModel.setInit(param.isInit());
            paramModel.setEnableMq(param.isEnableRuleMq());
            paramModel.setOriResult(param.isOriResult());

            // 创建任务
            try(TXHandle txHandle = TX.requiresNew()) {
                // Any failure while saving the task marks the new transaction for rollback and
                // propagates, leaving paramModel without task info.
                try {
                    taskInfo = buildTask(param, paramStr);
                    taskInfo.setConsumed(true);
                    paramModel.setTaskInfo(taskInfo);
                } catch (Throwable e) {
                    txHandle.markRollback();
                    throw e;
                }
            }

            // 设置参数
            setAcctBooksTypeId(paramModel, param, taskInfo, result);

            // 返回的入参
            apiResult = JSONObject.toJSONString(paramModel);
            if (!result.isSuccess()) {
                ErrorCode code = null;
                if (result.getCode() != null) {
                    // boss_original_result 为true不走后续错误信息处理
                    if (!param.isOriResult() && (ReconcilationResultEnum.moreBook == result.getCode() || ReconcilationResultEnum.noBook == result.getCode()
                            || ReconcilationResultEnum.notonly == result.getCode())) {
                        TaskDao.finishTask(taskInfo.getId(), result.getCode());
                        return null;
                    }
                    code = new ErrorCode(result.getCode().getIndexString(), result.getCode().getName() + "");
                } else {
                    code = new ErrorCode(ReconcilationResultEnum.error.getIndexString(), result.getErrorMsg() + "");
                }
                throw new KDBizException(code, new Object[]{""});
            }
            paramModel.setOriResult(param.isOriResult());
            // 调用对账流程
            execute(paramModel);

        } catch (Throwable e) {
            // 从缓存中获取计算出错详细信息
            if (paramModel.getTaskInfo() != null) {
                String taskCache = AppCacheHelper.getTaskCache(paramModel.getTaskInfo().getBatchNo(), String.valueOf(paramModel.getTaskInfo().getId()));
                if (StringUtils.isNotEmpty(taskCache)) {
                    taskInfo = SerializationUtils.deSerializeFromBase64(taskCache);
                }
            }
            // Without a task, the parse or task-creation failure surfaces directly with the
            // generic error code and the exception message.
            if (taskInfo != null) {
                taskInfo.setCode(ReconcilationResultEnum.error);
                if (taskInfo.getError() == null) {
                    // error[0] is a short form and error[1] the full text. A 150-character message
                    // gives a 99-character error[0] and the whole 150 characters in error[1]. A
                    // message that setErrorResult already stored keeps its own pair.
                    String[] error = new String[2];
                    String message = ThrowableHelper.toString(e);
                    error[1] = message;
                    if(message.length()>100){
                        message = message.substring(0, 99);
                    }
                    error[0] = message;
                    taskInfo.setError(error);
                }
                ErrorCode code;
                // boss_original_result 为true原来逻辑，返回真实错误消息
                if (paramModel.isOriResult()) {
                    code = new ErrorCode(taskInfo.getCode().getIndexString(), taskInfo.getError()[1]);
                } else {
                    code = new ErrorCode(ReconcilationResultEnum.error.getIndexString(), taskInfo.getError()[1]);
                }
                // The final FINISHED status and error pair are written to both cache and database
                // before rethrowing, so the finally block in execute sees a FINISHED task.
                AppCacheHelper.updateTaskStatusWithDB(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), taskInfo.getCode(), null, TaskStatusEnum.FINISHED,
                    100, taskInfo.getError());
                throw new KDBizException(code, ThrowableHelper.toString(e));
            }
            ErrorCode code = new ErrorCode(ReconcilationResultEnum.error.getIndexString(), e.getMessage() + "");
            throw new KDBizException(code, ThrowableHelper.toString(e));
        }

        // 获取结果
        taskInfo = getResult(paramModel, taskInfo);
        String[] error = taskInfo.getError();
        // A non-empty full error message fails the call even when the task code would otherwise be
        // a pass. A lost cache entry reaches this point through the error that getResult adds.
        if (error != null) {
            String errorMsg = error[1];
            if (StringUtils.isNotEmpty(errorMsg)) {
                ErrorCode code = new ErrorCode(ReconcilationResultEnum.error.getIndexString(), errorMsg + "");
                throw new KDBizException(code, errorMsg);
            }
        }
        ReconcilationResultEnum reconcilationResult = taskInfo.getCode();
        
        // Without original results, closeParamOff and Pass both count as Pass, and every other
        // code is reported as fail. With original results, only Pass succeeds and the task's own
        // code is reported.
        if(!paramModel.isOriResult()) {
        	if(reconcilationResult == ReconcilationResultEnum.closeParamOff 
        			|| reconcilationResult == ReconcilationResultEnum.Pass) {
                result.setCode(ReconcilationResultEnum.Pass);
            } else {
            	result.setCode(ReconcilationResultEnum.fail);
            	ErrorCode code = new ErrorCode(result.getCode().getIndex() + "", result.getCode().getName() + "");
            	throw new KDBizException(code, apiResult);
            }
        } else {
        	result.setCode(reconcilationResult);
            if (reconcilationResult != ReconcilationResultEnum.Pass) {
                ErrorCode code = new ErrorCode(result.getCode().getIndex() + "", result.getCode().getName() + "");
                logger.info("接口对账获取异常结果,任务ID={}，code={}", taskInfo.getId(), result.getCode());
                throw new KDBizException(code, apiResult);
            }
        }
        return apiResult;
    }

    /**
     * 获取对账结果
     * @param paramModel
     * @param taskInfo
     * @return
     */
    private TaskInfo getResult(ReconciliationParamModel paramModel, TaskInfo taskInfo) {
        // 从缓存中获取
        String taskCacheStr = AppCacheHelper.getTaskCache(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId().toString());
        // With MQ on, the cache is read again every 200 ms until the task ends, for at most the
        // module's thread timeout; an interrupt or the timeout ends the wait with an error.
        long deadline = System.currentTimeMillis() + AbstractReconciliationService.getMAX_THREDTOMEOUT() * 1000L;
        while (taskCacheStr != null) {
            TaskInfo taskCache = SerializationUtils.deSerializeFromBase64(taskCacheStr);
            logger.info("接口对账获取结果,任务ID={}，code={}", taskInfo.getId(), taskCache.getCode());
            if (paramModel.isEnableMq()) {
                if (TaskStatusEnum.FINISHED != taskCache.getTaskStatus() && TaskStatusEnum.ERROR != taskCache.getTaskStatus()
                    && TaskStatusEnum.STOPPED != taskCache.getTaskStatus()) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        logger.error("reconimpl wait error", e);
                        Thread.currentThread().interrupt();
                        deadline = 0;
                    }
                    if (System.currentTimeMillis() > deadline) {
                        taskCache.addError(ResManager.loadKDString("对账超时，请稍后查询对账结果。", "ReconciliationServiceImpl_11", "fi-frm-mservice", new Object[0]));
                        return taskCache;
                    }
                    taskCacheStr = AppCacheHelper.getTaskCache(paramModel.getTaskInfo().getBatchNo(), paramModel.getTaskInfo().getId().toString());
                    continue;
                }
            }
            return taskCache;
        }
        // A missing cache entry adds an error to the caller's task, which innerExecute then
        // turns into a KDBizException.
        taskInfo.addError(ResManager.loadKDString("对账缓存丢失，请重新发起对账。", "ReconciliationServiceImpl_2", "fi-ai-mservice", new Object[0]));
        return taskInfo;
    }

    /**
     * 创建任务
     *
     * @param param 对账参数
     * @return
     */
    private TaskInfo buildTask(ReconciliationParam param, String apiParam) {
        // Saves a frm_task row in DOING status, stamped with the current user, this instance and
        // the period, and then caches the re-read TaskInfo. The row id is generated up front so
        // that the database record and the cache key share it.
        long orgId = param.getOrgId();
        //生成对账日志任务
        MainEntityType taskMetaType = EntityMetadataCache.getDataEntityType("frm_task");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        String instanceNumber = Instance.getInstanceId();

        DynamicObject task = (DynamicObject) taskMetaType.createInstance();
        task.set("org_id", orgId);
        task.set("createorg_id", orgId);
        task.set("creator_id", currUserId);

        task.set("createtime", now);

        boolean init = param.isInit();
        task.set("init", init);

        task.set("taskstatus", TaskStatusEnum.DOING.getValue());

        // 4 表示API调用
        task.set("reconresulttype", 4);

        task.set("suppinst", instanceNumber);
        Long id = DB.genLongId("t_frm_task");

        // The batch number is the current time to the millisecond as 17 digits. Two tasks created
        // in the same millisecond share a batch number, but their cache keys still differ by task
        // id.
        String batchno = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        task.set("batchno", batchno);
        task.set("id", id);
        task.set("consinst", instanceNumber);
        // 开始时间
        task.set("begintime", now);
        task.set("period", param.getPeriodId());
        // 记录原始参数
        task.set("apiparam_tag", apiParam);
        // 记录截断后的原始参数
        String shortParam = apiParam;
        // The full parameter is kept in apiparam_tag. apiparam holds at most 99 characters, and
        // only parameters longer than 100 characters are cut, so a 100-character parameter is
        // stored whole.
        if(apiParam.length()>100){
            shortParam = apiParam.substring(0, 99);
        }
        task.set("apiparam", shortParam);
        SaveServiceHelper.save(new DynamicObject[]{task});
        // Re-reading through TaskDao puts the saved row's state into the cache rather than the
        // unsaved DynamicObject.
        TaskInfo taskInfo = TaskDao.getTaskInfo(Long.parseLong(task.getPkValue().toString()));
        AppCacheHelper.putTaskCache(batchno, String.valueOf(task.get("id")), SerializationUtils.serializeToBase64(taskInfo));
        return taskInfo;
    }

    /**
     * 调用对账实现类
     *
     * @param paramModel 对账参数
     */
    private void execute(ReconciliationParamModel paramModel) {
        // Picks the service implementation by the init flag. isInit is boxed into a Boolean here
        // and unboxed for the test.
        paramModel.setApi(true);
        IReconciliationService service = null;
        Boolean isInit = paramModel.isInit();
        if (isInit) {
            service = new ReconciliationInitService(paramModel);
        } else {
            service = new ReconciliationPeriodCloseService(paramModel);
        }
        service.execute();
    }

    /**
     * Resolves the app and account-book type for the request. A resolved single book type fills
     * paramModel and the task header. Any other outcome records an error code through
     * setErrorResult, which leaves result unsuccessful.
     */
    private void setAcctBooksTypeId(ReconciliationParamModel paramModel, ReconciliationParam param, TaskInfo taskInfo, ReconciliationResult result) {

        // 根据API入参 获取appNumber
        String appNumber = param.getAppNumber();
        // 加载业务系统
        Map<Object, DynamicObject> appObj =
                BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", appNumber)});
        // An unknown app number stops resolution with the generic error code before any book
        // lookup.
        if (appObj == null || appObj.size() == 0) {
            String errorMsg = ResManager.loadKDString("“业务系统”不存在，不支持对账。", "ReconciliationServiceImpl_0", "fi-frm-mservice", new Object[0]);
            setErrorResult(taskInfo, result, ReconcilationResultEnum.error, appNumber, false, String.format(errorMsg, appNumber));
            return;
        }
        // 获取appId
        String appId = appObj.keySet().toArray(new String[0])[0];

        // 业务账簿ID
        Long bizBookId = param.getBizBookId();
        Long bizOrgId = param.getOrgId();

        // 账簿类型

        Set<Long> acctBookTypeIds = new HashSet<>(16);
        
        RecAccountBookResult acctBook = null;

        boolean newAccountBook = RecAccountBookUtil.isNewAccountBook();
        // In new account-book mode, only apps registered with BookRegisterService get a direct
        // lookup. Otherwise acctBook stays null and the org-based lookup in the last else branch
        // runs.
        if(newAccountBook) {
            // 判断新核算账簿中该应用是否注册应用包
            BookRegisterInfo bookRegisterInfo = BookRegisterService.queryByBizApp(appNumber);
            if(bookRegisterInfo != null) {
                acctBook = RecAccountBookUtil.checkNewAcctBooksTypeId(param, appId);
            }
        } else {
            // In configuration mode, an app-config entry looks up books by the biz book id, while
            // an org-config entry uses the org id. Each uses the entry table from its DapCache
            // config.
            if ( RecAccountBookUtil.getAppConfig().containsKey(appNumber) || RecAccountBookUtil.getOrgConfig().containsKey(appNumber)) {
                // 根据API入参 获取账簿类型
                Long bizId;
                AppBookConfig abCfg;
                if (RecAccountBookUtil.getAppConfig().containsKey(appNumber)) {
                    bizId = param.getBizBookId();
                    abCfg = DapCache.getAppConfig().get(param.getAppNumber());
                } else {
                    bizId = bizOrgId;
                    abCfg = DapCache.getOrgConfig().get(param.getAppNumber());
                }
                acctBook = RecAccountBookUtil.getAcctBookFromBiz(abCfg.acctBookEnryTableName, bizId, param.getAcctBookTypeId());
            }

        }
        // 入参中的账簿类型
        if (acctBook != null) {
        	ReconcilationResultEnum code = acctBook.getCode();
        	// A direct Pass fills the model from the returned book, accounting org and biz ids,
        	// saves the task header and returns without the size check below.
        	if(ReconcilationResultEnum.Pass == code) {
        		// 核算账簿能取到多个账簿且账簿类型一致，则根据多层树获取组织
                paramModel.addAppId(appId);
                paramModel.setBookTypeId(acctBook.getAcctBookTypeId());

                paramModel.setInit(param.isInit());
                paramModel.setPeriodId(param.getPeriodId());
                paramModel.addOrg(acctBook.getAcctOrgId());
                
                // 参数默认取对账子账簿和核算组织，后续的快照需要这两个参数
                Set<Long> bizIds = acctBook.getBizIds();
                
                // The return value is unused, so only changes made to bizIds itself carry over to
                // the model.
                RecAccountBookUtil.getBizBookOrgIds(appNumber, bizIds);
                paramModel.setBizOrgIds(bizIds);
                
                taskInfo.setAppId(appId);
                taskInfo.setBookTypeId(paramModel.getBookTypeId());
                TaskDao.updateTaskHeader(taskInfo);
                paramModel.setTaskInfo(taskInfo);
                return;

            } else if(ReconcilationResultEnum.noBook != code){
            	setErrorResult(taskInfo, result, code, appNumber, false, code.getName());
            	return;
            } else if(ReconcilationResultEnum.noBook == code) {
            	
                // 根据组织和核算体系查询账簿信息
                Set<Long> acctOrgs = DapUtil.getAcctOrgIncludeSelf(bizOrgId);
                QFilter orgFilter = new QFilter("org", "in", acctOrgs);
                QFilter enableFilter = new QFilter("enable", "=", "1");
                taskInfo.setAppId(appId);
                
                // The noBook fallback searches enabled books of the org and its accounting orgs.
                // In the app-config case any non-null code from the biz-book lookup is an error.
                // Otherwise the org-config table is used.
                if(RecAccountBookUtil.getAppConfig().containsKey(appNumber)) {
                	RecAccountBookResult bookResult = RecAccountBookUtil.getAcctBookByBizBook(
                			appNumber, param.getOrgId(), orgFilter, enableFilter, acctBookTypeIds);
                	taskInfo.setBookTypeId(bookResult.getAcctBookTypeId());
                	if(bookResult.getCode() != null) {
                		setErrorResult(taskInfo, result, bookResult.getCode(), appNumber, false, bookResult.getCode().getName());
                		TaskDao.updateTaskHeader(taskInfo);
                		return;
                	}
                } else {
                	AppBookConfig config = DapCache.getOrgConfig().get(param.getAppNumber());
                	String tableName = config == null ? null : config.acctBookEnryTableName;
                	
                	if(tableName != null) {
                		RecAccountBookResult bookResult = RecAccountBookUtil.getAcctBook4Org(
                				tableName, bizOrgId, orgFilter, enableFilter, acctBookTypeIds);
                		code = bookResult.getCode();
                		taskInfo.setBookTypeId(bookResult.getAcctBookTypeId());
                	}
                	// When there is no org config or entry table, code still holds noBook from the
                	// direct lookup, so noBook is reported here.
                	if(code != null) {
                		setErrorResult(taskInfo, result, code, appNumber, false, code.getName());
                		TaskDao.updateTaskHeader(taskInfo);
                		return;
                	}
                }
                // A successful fallback does not return but falls through to the book-type count
                // check below.
                TaskDao.updateTaskHeader(taskInfo);
            }
        } else {
        	 // 根据组织和核算体系查询账簿信息
            Set<Long> acctOrgs = DapUtil.getAcctOrgIncludeSelf(bizOrgId);
            QFilter orgFilter = new QFilter("org", "in", acctOrgs);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // With no direct lookup available, the org-based search with no table name must return
            // Pass, and the collected book types then go through the count check.
            RecAccountBookResult bookResult = RecAccountBookUtil.getAcctBook4Org(
            		null, bizOrgId, orgFilter, enableFilter, acctBookTypeIds);
            if(ReconcilationResultEnum.Pass != bookResult.getCode()) {
            	setErrorResult(taskInfo, result, bookResult.getCode(), appNumber, false, bookResult.getCode().getName());
            	return;
            }
        	
        }

        // For example, a collected set {7} sets book type 7 and the biz book id plus org id as biz
        // ids, {7, 9} gives moreBook, and an empty set gives noBook.
        if (acctBookTypeIds.size() == 1) {
            // 核算账簿能取到多个账簿且账簿类型一致，则根据多层树获取组织
            paramModel.addAppId(appId);
            paramModel.setBookTypeId(acctBookTypeIds.iterator().next());

            paramModel.setInit(param.isInit());
            paramModel.setPeriodId(param.getPeriodId());
            paramModel.addOrg(bizOrgId);
            // 参数默认取对账子账簿和核算组织，后续的快照需要这两个参数
            Set<Long> bizIds = new HashSet<>(8);
            bizIds.add(bizBookId);
            bizIds.add(bizOrgId);
            
            RecAccountBookUtil.getBizBookOrgIds(appNumber, bizIds);
            paramModel.setBizOrgIds(bizIds);
            
            taskInfo.setAppId(appId);
            taskInfo.setBookTypeId(paramModel.getBookTypeId());
            TaskDao.updateTaskHeader(taskInfo);
            paramModel.setTaskInfo(taskInfo);

        } else if (acctBookTypeIds.size() > 1) {
            setErrorResult(taskInfo, result, ReconcilationResultEnum.moreBook, appNumber, false, ReconcilationResultEnum.moreBook.getName());

        } else {
            setErrorResult(taskInfo, result, ReconcilationResultEnum.noBook, appNumber, false, ReconcilationResultEnum.noBook.getName());
        }
    }

    /**
     * Fills the API result and writes the code and message into the cached task status. The
     * message is stored as both the short and the full error entry, which the catch in
     * innerExecute then reuses unchanged.
     */
    private void setErrorResult(TaskInfo taskInfo,ReconciliationResult result, ReconcilationResultEnum code, final String appNumber, boolean success, String errorMsg) {
        result.setCode(code);
        result.setAppNumber(appNumber);
        result.setSuccess(success);
        result.setErrorMsg(errorMsg);
        AppCacheHelper.updateTaskStatus(taskInfo.getBatchNo(), String.valueOf(taskInfo.getId()), code, null, null, null, new String[] {errorMsg, errorMsg});
    }

    @Override
    public Map<String, Object> enableSnapShot(final Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", true);
        try {
            // 参数校验
            final boolean validParam = FrmApiParamHandler.checkParam(param, true);
            if (!validParam) {
                String errorMsg = ResManager.loadKDString("参数错误。", "ReconciliationServiceImpl_6", "fi-frm-mservice", new Object[0]);
                result.put("success", false);
                result.put("message", errorMsg);
                return result;
            }
            // 获取快照服务
            final ISnapshotService snapshotService = BizPeriodSnapshotHelper.getSnapshotService();
            final List<Object> orgIds = (List<Object>)param.get("bizOrgId");
            final List<Object> bizBookIds = (List<Object>)param.get("bizBookId");
            final List<Object> periodIds = (List<Object>)param.get("periodId");
            final String bizAppId = (String)param.get("appId");
            List<Long> snapshotIds = new ArrayList<>(10);
            for (int i = 0; i < orgIds.size(); i++) {
                long orgId = Long.parseLong(orgIds.get(i).toString());
                long periodId = Long.parseLong(periodIds.get(i).toString());
                // 根据级次，业务应用，期间、组织获取方案id
                final Long planId = ReconConfigCheckHelper.getReconPlanId(bizAppId, orgId,
                    periodId);
                // Orgs whose app, org and period have no reconciliation plan (null or 0) are
                // skipped without error.
                if (planId == null || planId == 0) {
                    continue;
                }
                // 检查参数获取业务主体,按组织级次
                long bizBookId = Long.parseLong(bizBookIds.get(i).toString());
                // A null tuple from ReconConfigCheckHelper also skips the entry. Otherwise its two
                // items narrow the snapshot query for that plan and period.
                Tuple<Long, Set<Long>> tuple =
                    ReconConfigCheckHelper.getBizOrgIds(bizAppId, orgId, bizBookId);
                if (tuple != null) {
                    Set<Long> tmpSnapshotIds = snapshotService.querySnapshotIdToEnableByBizOrgIds(planId,
                        tuple.item1, periodId, tuple.item2);
                    if (tmpSnapshotIds.size() > 0) {
                        snapshotIds.addAll(tmpSnapshotIds);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(snapshotIds)) {
                // 根据snapshotIds 生效快照
                snapshotService.enableSnapshotByIds(snapshotIds);
            }
        } catch (Throwable t) {
            // Failures set success to false, and the message is cut to the first 200
            // characters. For example, a 350-character stack text keeps 200 characters.
            logger.error("enable snapshot erro,", t);
            result.put("success", false);
            String message = ThrowableHelper.toString(t);
            if(message != null && message.length()>200) {
                message = message.substring(0,200);
            }
            result.put("message", message);
            return result;
        }
        String message = ResManager.loadKDString("快照生效成功。", "ReconciliationServiceImpl_8", "fi-frm-mservice", new Object[0]);
        result.put("message", message);
        return result;
    }

    @Override
    public Map<String, Object> disableSnapShot(final Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(2);
        try {
            // 参数校验
            final boolean validParam = FrmApiParamHandler.checkParam(param, false);
            if (!validParam) {
                String errorMsg = ResManager.loadKDString("参数错误。", "ReconciliationServiceImpl_6", "fi-frm-mservice", new Object[0]);
                result.put("success", false);
                result.put("message", errorMsg);
                return result;
            }
            // 获取快照服务
            final ISnapshotService snapshotService = BizPeriodSnapshotHelper.getSnapshotService();
            final List<Object> orgIds = (List<Object>)param.get("bizOrgId");
            final List<Object> periodIds = (List<Object>)param.get("periodId");
            final String bizAppId = (String)param.get("appId");
            List<Long> snapshotIds = new ArrayList<>();
            for (int i = 0; i < orgIds.size(); i++) {
                long orgId = Long.parseLong(orgIds.get(i).toString());
                long periodId = Long.parseLong(periodIds.get(i).toString());
                List<Long> batchSnapshotIds = snapshotService.querySnapshotIdToDisable(
                    orgId, bizAppId, periodId);
                if (CollectionUtils.isNotEmpty(batchSnapshotIds)) {
                    snapshotIds.addAll(batchSnapshotIds);
                }
            }
            if (CollectionUtils.isNotEmpty(snapshotIds)) {
                snapshotService.disableSnapshotById(snapshotIds, DisableReasonEnum.ANTICLOSEPERIOD);
            }
        } catch (Throwable t) {
            // As in enableSnapShot, both failure paths here set success to false. The error text
            // is cut to 200 characters.
            logger.error("disable snapshot error ", t);
            result.put("success", false);

            String message = ThrowableHelper.toString(t);
            if(message != null && message.length()>200) {
                message = message.substring(0,200);
            }
            result.put("message", message);
            
            return result;
        }
        result.put("success", true);
        String message = ResManager.loadKDString("快照失效成功。", "ReconciliationServiceImpl_10", "fi-frm-mservice", new Object[0]);
        result.put("message", message);
        return result;
    }

    /**
     * 对账表汇总数据查询
     * @param param
     * @return
     */
    @Override
    public Map<String, Object> getSummaryData(final Map<String, Object> param) {
        // Validates the parameters, applies the TaskDao task limit, builds a summary task and runs
        // it once on the fi.frm.summaryApi.task pool. It then returns the task id at once without
        // waiting for the summary to finish.
        TaskInfo taskInfo;
        try {
            final SummaryParam summaryParam = FrmApiParamHandler.checkSummaryParam(param);
            if(summaryParam == null) {
                return FrmApiResultHandler.buildApiResult(false, SummaryApiCodeEnum.INVALID_PARAMS.getValue(),
                    SummaryApiCodeEnum.INVALID_PARAMS.getName(), null);
            }
            // When TaskDao reports the limit reached for this parameter, with 3 as the limit
            // argument, no task is created and LIMIT_EXCEED is returned.
            boolean limit = TaskDao.checkTaskLimit(summaryParam, 3);
            if(limit) {
                return FrmApiResultHandler.buildApiResult(false, SummaryApiCodeEnum.LIMIT_EXCEED.getValue(),
                    SummaryApiCodeEnum.LIMIT_EXCEED.getName(), null);
            }
            taskInfo = TaskDao.buildSummaryApiTask(summaryParam);
            if(taskInfo == null) {
                return  FrmApiResultHandler.buildApiResult(false, SummaryApiCodeEnum.BUILD_TASK_FAIL.getValue(),
                    SummaryApiCodeEnum.BUILD_TASK_FAIL.getName(), null);
            }
            // 每个任务开启一个线程汇总
            SummaryTask summaryTask = new SummaryTask(summaryParam, taskInfo);
            // Each request gets its own SummaryTask, which owns the task info from here on.
            // Failures inside it do not reach this method's catch block.
            ThreadPools.executeOnce("fi.frm.summaryApi.task", summaryTask);

        } catch (Throwable t) {
            // Errors before submission return FAIL with the error text cut to the first 200
            // characters.
            logger.error("get summaryData error ", t);
            String message = ThrowableHelper.toString(t);
            if(message != null && message.length()>200) {
                message = message.substring(0,200);
            }
            return FrmApiResultHandler.buildApiResult(false, SummaryApiCodeEnum.FAIL.getValue(),
                message, null);
        }
        return FrmApiResultHandler.buildApiResult(true, SummaryApiCodeEnum.SUCCESS.getValue(),
            null, taskInfo.getId());
    }
}
