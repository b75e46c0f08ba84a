/*
 * Storage of reconciliation tasks: the frm_task header, its plan entries (frm_task_entryentity,
 * one per plan detail, execstatus 0 waiting / 1 running / 2 finished / 3 error) and their rule
 * entries (frm_task_ruleentity, one per data-rule entry fetched for a plan entry, holding the
 * cached business data set id). Plain JDBC on the platform connection with ? parameters.
 * updateTask also publishes one MQ message per plan detail when the MQ switch is on.
 */
package kd.fi.frm.common.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.ReconcilationResultEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.SummaryParam;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.util.ReconciliationParmUtil;

public class TaskDao {
    public static final String TASK = "frm_task";
    public static final String PLAN_ENTRY = "frm_task_entryentity";
    public static final String RULE_ENTRY = "frm_task_ruleentity";
    public static final String MQ_REGION = "fi";
    public static final String MQ_QUEUE = "frm_recon_special_rule";

    private static final String WAIT = "0";
    private static final String RUNNING = "1";
    private static final String DONE = "2";
    private static final String FAILED = "3";

    private TaskDao() {
    }

    /** The task row as a TaskInfo, or null when there is none. */
    public static TaskInfo getTaskInfo(long taskId) {
        List<Map<String, Object>> rows = DB.query("select * from " + TASK + " where id=?", List.of(taskId));
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> r = rows.get(0);
        TaskInfo t = new TaskInfo();
        t.setId(taskId);
        t.setBatchNo(str(r.get("batchno")));
        t.setOrgId(lng(r.get("org")));
        t.setPeriodId(lng(r.get("period")));
        t.setAppId(str(r.get("bizapp")));
        t.setBookTypeId(lng(r.get("booktype")));
        t.setPlanId(lng(r.get("reconplan")));
        t.setDataRuleId(lng(r.get("datarule")));
        t.setGlAppCfgId(lng(r.get("glappcfg")));
        String code = str(r.get("reconresult"));
        if (code != null && !code.isEmpty()) {
            t.setCode(ReconcilationResultEnum.getOrgTypeEnumByIndex(Integer.parseInt(code)));
        }
        t.setTaskStatus(TaskStatusEnum.getEnum(str(r.get("taskstatus"))));
        t.setPercent(num(r.get("percent")));
        t.setTotalStep(num(r.get("totalstep")));
        t.setExedStep(num(r.get("exedstep")));
        if (r.get("error") != null || r.get("error_tag") != null) {
            t.setError(new String[]{str(r.get("error")), str(r.get("error_tag"))});
        }
        t.setBeginTime((Date) r.get("begintime"));
        return t;
    }

    /** Writes app, book type, plan, rule, gl config, status fields and error of the TaskInfo. */
    public static void updateTaskHeader(TaskInfo t) {
        String[] err = t.getError();
        DB.execute("update " + TASK + " set bizapp=?, booktype=?, reconplan=?, datarule=?, glappcfg=?,"
                + " reconresult=?, taskstatus=?, percent=?, totalstep=?, exedstep=?, error=?, error_tag=? where id=?",
            Arrays.asList(t.getAppId(), t.getBookTypeId(), t.getPlanId(), t.getDataRuleId(), t.getGlAppCfgId(),
                t.getCode() == null ? null : t.getCode().getIndexString(),
                t.getTaskStatus() == null ? null : t.getTaskStatus().getValue(), t.getPercent(), t.getTotalStep(),
                t.getExedStep(), err == null ? null : cut(err[0]), err == null || err.length < 2 ? null : err[1],
                t.getId()));
    }

    /** Records the plan, data rule and gl app config the task uses. */
    public static void updateTaskReconPlan(Long taskId, Long planId, Long dataRuleId, Long glAppCfgId) {
        DB.execute("update " + TASK + " set reconplan=?, datarule=?, glappcfg=? where id=?",
            Arrays.asList(planId, dataRuleId, glAppCfgId, taskId));
    }

    /** Marks the task running on this instance, keeping the request parameter. */
    public static void startTask(TaskInfo taskInfo, String instance, Date beginTime, String param) {
        DB.execute("update " + TASK + " set taskstatus=?, consinst=?, begintime=?, apiparam_tag=?, apiparam=? where id=?",
            Arrays.asList(TaskStatusEnum.DOING.getValue(), instance, ts(beginTime), param, cut(param), taskInfo.getId()));
        taskInfo.setTaskStatus(TaskStatusEnum.DOING);
    }

    /** Closes the task as FINISHED with the given result, in the row and in the cached TaskInfo. */
    public static void finishTask(Long taskId, ReconcilationResultEnum code) {
        DB.execute("update " + TASK + " set taskstatus=?, reconresult=?, percent=100, endtime=? where id=?",
            Arrays.asList(TaskStatusEnum.FINISHED.getValue(), code == null ? null : code.getIndexString(), ts(new Date()), taskId));
        TaskInfo t = getTaskInfo(taskId);
        if (t != null && t.getBatchNo() != null) {
            AppCacheHelper.updateTaskStatus(t.getBatchNo(), String.valueOf(taskId), code, null, TaskStatusEnum.FINISHED, null, null);
        }
    }

    /** Closes the task as ERROR; waiting/running entries are marked failed too. */
    public static void failTask(String batchNo, Long taskId) {
        DB.execute("update " + TASK + " set taskstatus=?, reconresult=?, percent=100, endtime=? where id=?",
            Arrays.asList(TaskStatusEnum.ERROR.getValue(), ReconcilationResultEnum.error.getIndexString(), ts(new Date()), taskId));
        DB.execute("update " + PLAN_ENTRY + " set execstatus=? where parentid=? and execstatus in ('0','1')",
            Arrays.asList(FAILED, taskId));
    }

    /** True when the stored task is FINISHED, ERROR or STOPPED (or gone). */
    public static boolean isTaskOver(TaskInfo taskInfo) {
        List<Map<String, Object>> rows = DB.query("select taskstatus from " + TASK + " where id=?", List.of(taskInfo.getId()));
        if (rows.isEmpty()) {
            return true;
        }
        TaskStatusEnum s = TaskStatusEnum.getEnum(str(rows.get(0).get("taskstatus")));
        return s == TaskStatusEnum.FINISHED || s == TaskStatusEnum.ERROR || s == TaskStatusEnum.STOPPED;
    }

    /** True when no plan entry of the task is still waiting or running. */
    public static boolean isTaskAllFinish(Long taskId) {
        return DB.query("select id from " + PLAN_ENTRY + " where parentid=? and execstatus in ('0','1')", List.of(taskId)).isEmpty();
    }

    /**
     * Writes the plan entries (one per plan detail, with its rule entries) and returns their count.
     * Each detail gets its task entry id. With MQ on, one message per rule entry is published.
     */
    public static int updateTask(Long taskId, Long orgId, BizReconPlanModel planModel, ReconciliationParamModel paramModel,
                                 DynamicObject dataRule, Map<String, Object> shardingInfo) {
        DB.execute("delete from " + RULE_ENTRY + " where taskid=?", List.of(taskId));
        DB.execute("delete from " + PLAN_ENTRY + " where parentid=?", List.of(taskId));
        int seq = 0;
        List<Map<String, Object>> messages = new ArrayList<>();
        for (BizReconPlanDetailModel detail : planModel.getDetail()) {
            long entryId = DB.genLongId(PLAN_ENTRY);
            detail.setTaskEntryId(entryId);
            DB.execute("insert into " + PLAN_ENTRY + " (id, parentid, seq, planentryid, execstatus, reconresult) values (?,?,?,?,?,?)",
                Arrays.asList(entryId, taskId, ++seq, detail.getId(), WAIT, null));
            // the rule entries the detail fetches, as the tab services select them
            List<BizDataParam> bizParams = detail.isNeedQueryBiz() ? ReconciliationParmUtil.getDataRuleParam(detail, dataRule,
                detail.getAmountTypeList(), paramModel, orgId, planModel.getReconAmountType()) : new ArrayList<>();
            int rseq = 0;
            for (BizDataParam bizParam : bizParams) {
                BizDataSourceConfig config = bizParam.getSourceConfig();
                config.setTaskEntryId(entryId);
                DB.execute("insert into " + RULE_ENTRY + " (id, parentid, seq, taskid, ruleentryid, execstatus, datacount, datasetid)"
                    + " values (?,?,?,?,?,?,?,?)", Arrays.asList(DB.genLongId(RULE_ENTRY), entryId, ++rseq, taskId,
                    config.getRuleEntryId(), WAIT, 0, null));
            }
            if (paramModel.isEnableMq()) {
                // one message per rule entry of the detail (one ledger-only message when it fetches none)
                Map<String, Object> base = new HashMap<>();
                base.put("taskId", taskId);
                base.put("dataRuleId", dataRule == null ? 0L : dataRule.getLong("id"));
                base.put("bookTypeId", paramModel.getBookTypeId());
                base.put("reconAmountType", planModel.getReconAmountType());
                base.put("reconParam", SerializationUtils.toJsonString(paramModel));
                base.put("planDetailModel", SerializationUtils.toJsonString(detail));
                base.put("shardingInfo", shardingInfo);
                base.put("reconTab", detail.getAssistType() == null ? AssistTypeEnum.Acct.getValue() : detail.getAssistType().getValue());
                base.put("onlyGlData", bizParams.isEmpty());
                if (bizParams.isEmpty()) {
                    messages.add(base);
                }
                for (BizDataParam bizParam : bizParams) {
                    Map<String, Object> msg = new HashMap<>(base);
                    msg.put("bizParam", SerializationUtils.toJsonString(bizParam));
                    msg.put("bizConfig", SerializationUtils.toJsonString(bizParam.getSourceConfig()));
                    msg.put("bizOrgIds", paramModel.getBizOrgIds());
                    messages.add(msg);
                }
            }
        }
        DB.execute("update " + TASK + " set totalstep=?, exedstep=0, percent=0 where id=?", Arrays.asList(seq, taskId));
        if (!messages.isEmpty()) {
            MessagePublisher publisher = MQFactory.get().createSimplePublisher(MQ_REGION, MQ_QUEUE);
            try {
                for (Map<String, Object> msg : messages) {
                    publisher.publish(msg);
                }
            } finally {
                publisher.close();
            }
        }
        return seq;
    }

    /** Marks the plan entry of the plan detail as running. */
    public static void startExecutePlanEntry(Long taskId, Long planEntryId) {
        DB.execute("update " + PLAN_ENTRY + " set execstatus=?, begintime=? where parentid=? and planentryid=?",
            Arrays.asList(RUNNING, ts(new Date()), taskId, planEntryId));
    }

    /** Marks the plan entry finished with its result. */
    public static void finishExecutePlanEntry(Long taskId, Long planEntryId, ReconcilationResultEnum code) {
        DB.execute("update " + PLAN_ENTRY + " set execstatus=?, reconresult=?, endtime=? where parentid=? and planentryid=?",
            Arrays.asList(DONE, code == null ? null : code.getIndexString(), ts(new Date()), taskId, planEntryId));
    }

    /** Marks the plan entry failed with the error text. */
    public static void failExecutePlanEntry(Long taskId, Long planEntryId, String error) {
        DB.execute("update " + PLAN_ENTRY + " set execstatus=?, reconresult=?, error=?, endtime=? where parentid=? and planentryid=?",
            Arrays.asList(FAILED, ReconcilationResultEnum.error.getIndexString(), error, ts(new Date()), taskId, planEntryId));
    }

    /** Records a fetched rule entry: its row count and cached data set id. */
    public static void finishExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId, int dataCount, String dataSetId) {
        DB.execute("update " + RULE_ENTRY + " set execstatus=?, datacount=?, datasetid=? where taskid=? and parentid=? and ruleentryid=?",
            Arrays.asList(DONE, dataCount, dataSetId, taskId, taskEntryId, ruleEntryId));
    }

    public static void failExecuteRuleEntry(Long taskId, Long ruleEntryId, Long taskEntryId) {
        DB.execute("update " + RULE_ENTRY + " set execstatus=? where taskid=? and parentid=? and ruleentryid=?",
            Arrays.asList(FAILED, taskId, taskEntryId, ruleEntryId));
    }

    /** True when every rule entry of the task entry has been fetched (none waiting, running or failed). */
    public static boolean isExecutePlanEntryFinish(Long taskEntryId) {
        return DB.query("select id from " + RULE_ENTRY + " where parentid=? and execstatus<>?",
            Arrays.asList(taskEntryId, DONE)).isEmpty();
    }

    /** Cached data set ids of the fetched rule entries of a task entry. */
    public static Set<String> getTaskEntryDetailCachedId(Long taskEntryId) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> r : DB.query("select datasetid from " + RULE_ENTRY + " where parentid=? and execstatus=? order by seq",
            Arrays.asList(taskEntryId, DONE))) {
            String id = str(r.get("datasetid"));
            if (id != null && !id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** True when at least `limit` summary API tasks (reconresulttype 5) of the param's org are running. */
    public static boolean checkTaskLimit(SummaryParam param, int limit) {
        return DB.query("select id from " + TASK + " where reconresulttype=? and org=? and taskstatus in ('0','1')",
            Arrays.asList(SUMMARY_TYPE, param.getOrgId())).size() >= limit;
    }

    private static final String SUMMARY_TYPE = "5";

    /** Creates a not-started summary API task row and returns it, or null on failure. */
    public static TaskInfo buildSummaryApiTask(SummaryParam param) {
        try {
            long id = DB.genLongId("t_frm_task");
            Date now = new Date();
            String batchNo = new java.text.SimpleDateFormat("yyyyMMddHHmmssSSS").format(now);
            DB.execute("insert into " + TASK + " (id, org, createorg, createtime, bizapp, booktype, period, batchno, taskstatus,"
                    + " reconresulttype, percent) values (?,?,?,?,?,?,?,?,?,?,0)",
                Arrays.asList(id, param.getOrgId(), param.getOrgId(), ts(now), param.getAppId(), param.getBookTypeId(),
                    param.getPeriodId(), batchNo, TaskStatusEnum.NOTSTART.getValue(), SUMMARY_TYPE));
            return getTaskInfo(id);
        } catch (Exception e) {
            return null;
        }
    }

    private static String cut(String s) {
        return s != null && s.length() > 100 ? s.substring(0, 99) : s;
    }

    private static Timestamp ts(Date d) {
        return d == null ? null : new Timestamp(d.getTime());
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    public static Long lng(Object o) {
        if (o == null || o.toString().isEmpty()) {
            return null;
        }
        return o instanceof Number ? ((Number) o).longValue() : Long.valueOf(o.toString());
    }

    private static int num(Object o) {
        return o == null ? 0 : ((Number) o).intValue();
    }
}
