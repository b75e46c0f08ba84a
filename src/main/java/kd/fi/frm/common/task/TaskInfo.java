/*
 * Snapshot of one frm_task row as the reconciliation run sees it. It is cached per batch as a
 * base64 java serialization (AppCacheHelper) and written back to frm_task by TaskDao.
 * code = reconciliation result (frm_task.reconresult), status = result type ("1" pass, "2" running,
 * "3" error), taskStatus = run state, error = {short text, full text}.
 */
package kd.fi.frm.common.task;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

public class TaskInfo implements Serializable {
    /**
     * The id stays at 1 so that instances cached as base64 Java serialization can still be read
     * after compatible field changes; changing it makes already cached copies fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String batchNo;
    private Long orgId;
    private Long periodId;
    private String appId;
    private Long bookTypeId;
    private Long planId;
    private Long dataRuleId;
    private Long glAppCfgId;
    private String reconAmountType;
    private String balanceBasis;
    private ReconcilationResultEnum code;
    private String status;
    private TaskStatusEnum taskStatus;
    /**
     * percent, totalStep and exedStep are plain stored values, and nothing in this class derives
     * percent from the two step counts or keeps the three in step.
     */
    private int percent;
    private int totalStep;
    private int exedStep;
    /**
     * Holds {short text, full text} once addError has run; setError stores whatever array it is
     * given, of any length, and getError hands out this same array, so changes the caller makes to
     * it show up here.
     */
    private String[] error;
    /**
     * The setter keeps the caller's set itself rather than a copy, so later changes to that set
     * are visible through this object and are serialized with it.
     */
    private Set<Long> bizOrgIds;
    private boolean consumed;
    private Date beginTime;

    /** Sets the error text, short and full form the same. */
    public void addError(String error) {
        // The same string is passed twice, so only the short copy can be cut to 99 characters,
        // while the full copy keeps the whole text.
        addError(error, error);
    }

    /** Sets the error; the short text is cut to 99 characters as frm_task.error holds it. */
    public void addError(String shortError, String fullError) {
        // A null short text becomes empty here so that the length check cannot throw; the full
        // text is stored as given, even when it is null.
        String s = shortError == null ? "" : shortError;
        // Only texts longer than 100 are cut. A 150-character text keeps its first 99 characters,
        // while a text of exactly 100 characters fails the check and stays whole.
        if (s.length() > 100) {
            s = s.substring(0, 99);
        }
        // Each call builds a new array and replaces any earlier one, so only the most recent error
        // is kept.
        this.error = new String[]{s, fullError};
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getBatchNo() { return batchNo; }
    public void setBatchNo(String batchNo) { this.batchNo = batchNo; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Long getBookTypeId() { return bookTypeId; }
    public void setBookTypeId(Long bookTypeId) { this.bookTypeId = bookTypeId; }
    public Long getPlanId() { return planId; }
    public void setPlanId(Long planId) { this.planId = planId; }
    public Long getDataRuleId() { return dataRuleId; }
    public void setDataRuleId(Long dataRuleId) { this.dataRuleId = dataRuleId; }
    public Long getGlAppCfgId() { return glAppCfgId; }
    public void setGlAppCfgId(Long glAppCfgId) { this.glAppCfgId = glAppCfgId; }
    public String getReconAmountType() { return reconAmountType; }
    public void setReconAmountType(String reconAmountType) { this.reconAmountType = reconAmountType; }
    public String getBalanceBasis() { return balanceBasis; }
    public void setBalanceBasis(String balanceBasis) { this.balanceBasis = balanceBasis; }
    public ReconcilationResultEnum getCode() { return code; }
    public void setCode(ReconcilationResultEnum code) { this.code = code; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public TaskStatusEnum getTaskStatus() { return taskStatus; }
    public void setTaskStatus(TaskStatusEnum taskStatus) { this.taskStatus = taskStatus; }
    public int getPercent() { return percent; }
    public void setPercent(int percent) { this.percent = percent; }
    public int getTotalStep() { return totalStep; }
    public void setTotalStep(int totalStep) { this.totalStep = totalStep; }
    public int getExedStep() { return exedStep; }
    public void setExedStep(int exedStep) { this.exedStep = exedStep; }
    public String[] getError() { return error; }
    public void setError(String[] error) { this.error = error; }
    public Set<Long> getBizOrgIds() { return bizOrgIds; }
    public void setBizOrgIds(Set<Long> bizOrgIds) { this.bizOrgIds = bizOrgIds; }
    public boolean isConsumed() { return consumed; }
    public void setConsumed(boolean consumed) { this.consumed = consumed; }
    public Date getBeginTime() { return beginTime; }
    public void setBeginTime(Date beginTime) { this.beginTime = beginTime; }
}
