/*
 * A business-period balance snapshot: business rows (currency, assist1..8 values, rules, the four
 * amounts) of one plan entry for an accounting org, its business orgs and a period, plus the assist
 * key -> column index layout they were taken with. Saved disabled; enabled when the business period
 * closes; later reconciliations read it as opening balances.
 */
package kd.fi.frm.mservice.snapshot;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BizPeriodSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;

    /** One business row of the snapshot. */
    public static class SnapshotRow implements Serializable {
        private static final long serialVersionUID = 1L;
        public Long currency;
        public final String[] assists = new String[8];
        public String rules;
        public BigDecimal openingBalance;
        public BigDecimal debitAmount;
        public BigDecimal creditAmount;
        public BigDecimal closingBalance;
    }

    private Long id;
    private Long orgId;
    private Set<Long> bizOrgIds = new HashSet<>();
    private Long periodId;
    private Long planId;
    private Long planEntryId;
    private Long ruleId;
    private String appId;
    private boolean enable;
    private DisableReasonEnum disableReason;
    private Map<String, Integer> assistIndexMap = new HashMap<>();
    private List<SnapshotRow> rows = new ArrayList<>();

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Set<Long> getBizOrgIds() { return bizOrgIds; }
    public void setBizOrgIds(Set<Long> bizOrgIds) { this.bizOrgIds = bizOrgIds == null ? new HashSet<>() : new HashSet<>(bizOrgIds); }
    public Long getPeriodId() { return periodId; }
    public void setPeriodId(Long periodId) { this.periodId = periodId; }
    public Long getPlanId() { return planId; }
    public void setPlanId(Long planId) { this.planId = planId; }
    public Long getPlanEntryId() { return planEntryId; }
    public void setPlanEntryId(Long planEntryId) { this.planEntryId = planEntryId; }
    public Long getRuleId() { return ruleId; }
    public void setRuleId(Long ruleId) { this.ruleId = ruleId; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public boolean isEnable() { return enable; }
    public void setEnable(boolean enable) { this.enable = enable; }
    public void setDisableReason(DisableReasonEnum disableReason) { this.disableReason = disableReason; }
    public Map<String, Integer> getAssistIndexMap() { return assistIndexMap; }
    public void setAssistIndexMap(Map<String, Integer> assistIndexMap) { this.assistIndexMap = assistIndexMap == null ? new HashMap<>() : new HashMap<>(assistIndexMap); }
    public List<SnapshotRow> getRows() { return rows; }
}
