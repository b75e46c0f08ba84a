/*
 * A reconciliation plan (frm_reconciliation_scheme) as the run uses it: org, app, amount type, balance basis and its entries.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.ArrayList;
import java.util.List;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * Plain serializable holder with no validation; TaskDao.updateTask reads getDetail() to write one
 * task plan entry per element and passes getReconAmountType() both to
 * ReconciliationParmUtil.getDataRuleParam and into each MQ message.
 */
public class BizReconPlanModel implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long orgId;
    private String appId;
    private Long accoutTableId;
    private Long ruleId;
    /**
     * Read by TaskDao.updateTask as the plan-level amount type for every detail's rule parameters;
     * null until set.
     */
    private ReconAmountTypeEnum reconAmountType;
    /**
     * Same enum type as reconAmountType but held separately, so setting one never changes the
     * other.
     */
    private ReconAmountTypeEnum balanceBasis;
    private boolean closeParam;
    /**
     * Starts as an empty ArrayList, so getDetail() is non-null until setDetail(null); list order
     * becomes the task entry seq (1..n) in TaskDao.updateTask, and an empty list gives totalstep
     * 0.
     */
    private List<BizReconPlanDetailModel> detail = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Long getAccoutTableId() { return accoutTableId; }
    public void setAccoutTableId(Long accoutTableId) { this.accoutTableId = accoutTableId; }
    public Long getRuleId() { return ruleId; }
    public void setRuleId(Long ruleId) { this.ruleId = ruleId; }
    public ReconAmountTypeEnum getReconAmountType() { return reconAmountType; }
    public void setReconAmountType(ReconAmountTypeEnum reconAmountType) { this.reconAmountType = reconAmountType; }
    public ReconAmountTypeEnum getBalanceBasis() { return balanceBasis; }
    public void setBalanceBasis(ReconAmountTypeEnum balanceBasis) { this.balanceBasis = balanceBasis; }
    public boolean isCloseParam() { return closeParam; }
    public void setCloseParam(boolean closeParam) { this.closeParam = closeParam; }
    public List<BizReconPlanDetailModel> getDetail() { return detail; }
    /**
     * Stores the caller's list as is; a null list makes the for-each in TaskDao.updateTask throw
     * NullPointerException.
     */
    public void setDetail(List<BizReconPlanDetailModel> detail) { this.detail = detail; }

}
