/*
 * One entry of a reconciliation plan: accounts/assist dimensions compared between business data and GL. bizAssistIndexMap numbers assists from 1 (assist1..8 columns of business rows), glAssistIndexMap from 0.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.math.BigDecimal;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;
import kd.fi.frm.common.model.mulassist.MulassistConfigModel;

/**
 * Every collection here starts empty, not null, and the getters return it live. The setters
 * replace the reference and accept null.
 */
public class BizReconPlanDetailModel implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both ids are boxed and null until set.
     */
    private Long id;
    private Long taskEntryId;
    private Set<Long> accountIds = new HashSet<>();
    private List<Long> amountTypeList = new ArrayList<>();
    private List<String> assistAcctTypeList = new ArrayList<>();
    private Map<String, Long> assistDataMapping = new HashMap<>();
    private List<String> assistFlexIdList = new ArrayList<>();
    /**
     * Defaults to Acct rather than null, so a detail without an explicit assist type reads as
     * Acct.
     */
    private AssistTypeEnum assistType = AssistTypeEnum.Acct;
    private Map<String, Set<Long>> assistValueRange = new HashMap<>();
    private List<MulassistConfigModel> asstTypeCondList = new ArrayList<>();
    /**
     * A nested map: each outer key leads to its own map from key to Integer index. The outer map
     * starts empty, and any inner maps are created by callers.
     */
    private Map<String, Map<String, Integer>> asstTypeMappingIndex = new HashMap<>();
    /**
     * Both enums are null until set and have no default.
     */
    private ReconAmountTypeEnum balanceBasis;
    private BalanceDcEnum balanceDc;
    /**
     * The two maps use different bases. An index taken from one cannot be reused in the other as
     * it stands: going by the header, index 1 here pairs with column assist1, while
     * glAssistIndexMap starts at 0.
     */
    private Map<String, Integer> bizAssistIndexMap = new HashMap<>();
    /**
     * Null until set.
     */
    private Long bizBalanceSnapshotId;
    private List<Map<String, String>> bizFilterAssistMapList = new ArrayList<>();
    private Set<Long> currencyIds = new HashSet<>();
    /**
     * Null until set. BigDecimal.equals also compares scale, so 1 and 1.0 differ; comparisons
     * against this value need compareTo.
     */
    private BigDecimal dc;
    private Map<String, Integer> glAssistIndexMap = new HashMap<>();
    /**
     * A boxed Boolean defaulting to TRUE. After setHasAccount(null), unboxing the getter's result,
     * as in an if, throws NullPointerException.
     */
    private Boolean hasAccount = Boolean.TRUE;
    /**
     * These three flags start false.
     */
    private boolean closeParam;
    private boolean groupAssistFilter;
    private boolean ignoreEmpty;
    /**
     * Both start true and are independent of each other. Clearing one does not affect the other.
     */
    private boolean needQueryBiz = true;
    private boolean needQueryGl = true;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getTaskEntryId() { return taskEntryId; }
    public void setTaskEntryId(Long taskEntryId) { this.taskEntryId = taskEntryId; }
    public Set<Long> getAccountIds() { return accountIds; }
    public void setAccountIds(Set<Long> accountIds) { this.accountIds = accountIds; }
    public List<Long> getAmountTypeList() { return amountTypeList; }
    public void setAmountTypeList(List<Long> amountTypeList) { this.amountTypeList = amountTypeList; }
    public List<String> getAssistAcctTypeList() { return assistAcctTypeList; }
    public void setAssistAcctTypeList(List<String> assistAcctTypeList) { this.assistAcctTypeList = assistAcctTypeList; }
    public Map<String, Long> getAssistDataMapping() { return assistDataMapping; }
    public void setAssistDataMapping(Map<String, Long> assistDataMapping) { this.assistDataMapping = assistDataMapping; }
    public List<String> getAssistFlexIdList() { return assistFlexIdList; }
    public void setAssistFlexIdList(List<String> assistFlexIdList) { this.assistFlexIdList = assistFlexIdList; }
    public AssistTypeEnum getAssistType() { return assistType; }
    public void setAssistType(AssistTypeEnum assistType) { this.assistType = assistType; }
    public Map<String, Set<Long>> getAssistValueRange() { return assistValueRange; }
    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) { this.assistValueRange = assistValueRange; }
    public List<MulassistConfigModel> getAsstTypeCondList() { return asstTypeCondList; }
    public void setAsstTypeCondList(List<MulassistConfigModel> asstTypeCondList) { this.asstTypeCondList = asstTypeCondList; }
    public Map<String, Map<String, Integer>> getAsstTypeMappingIndex() { return asstTypeMappingIndex; }
    public void setAsstTypeMappingIndex(Map<String, Map<String, Integer>> asstTypeMappingIndex) { this.asstTypeMappingIndex = asstTypeMappingIndex; }
    public ReconAmountTypeEnum getBalanceBasis() { return balanceBasis; }
    public void setBalanceBasis(ReconAmountTypeEnum balanceBasis) { this.balanceBasis = balanceBasis; }
    public BalanceDcEnum getBalanceDc() { return balanceDc; }
    public void setBalanceDc(BalanceDcEnum balanceDc) { this.balanceDc = balanceDc; }
    public Map<String, Integer> getBizAssistIndexMap() { return bizAssistIndexMap; }
    public void setBizAssistIndexMap(Map<String, Integer> bizAssistIndexMap) { this.bizAssistIndexMap = bizAssistIndexMap; }
    public Long getBizBalanceSnapshotId() { return bizBalanceSnapshotId; }
    public void setBizBalanceSnapshotId(Long bizBalanceSnapshotId) { this.bizBalanceSnapshotId = bizBalanceSnapshotId; }
    public List<Map<String, String>> getBizFilterAssistMapList() { return bizFilterAssistMapList; }
    public void setBizFilterAssistMapList(List<Map<String, String>> bizFilterAssistMapList) { this.bizFilterAssistMapList = bizFilterAssistMapList; }
    public Set<Long> getCurrencyIds() { return currencyIds; }
    public void setCurrencyIds(Set<Long> currencyIds) { this.currencyIds = currencyIds; }
    public BigDecimal getDc() { return dc; }
    public void setDc(BigDecimal dc) { this.dc = dc; }
    public Map<String, Integer> getGlAssistIndexMap() { return glAssistIndexMap; }
    public void setGlAssistIndexMap(Map<String, Integer> glAssistIndexMap) { this.glAssistIndexMap = glAssistIndexMap; }
    public Boolean getHasAccount() { return hasAccount; }
    public void setHasAccount(Boolean hasAccount) { this.hasAccount = hasAccount; }
    public boolean isCloseParam() { return closeParam; }
    public void setCloseParam(boolean closeParam) { this.closeParam = closeParam; }
    public boolean isGroupAssistFilter() { return groupAssistFilter; }
    public void setGroupAssistFilter(boolean groupAssistFilter) { this.groupAssistFilter = groupAssistFilter; }
    public boolean isIgnoreEmpty() { return ignoreEmpty; }
    public void setIgnoreEmpty(boolean ignoreEmpty) { this.ignoreEmpty = ignoreEmpty; }
    public boolean isNeedQueryBiz() { return needQueryBiz; }
    public void setNeedQueryBiz(boolean needQueryBiz) { this.needQueryBiz = needQueryBiz; }
    public boolean isNeedQueryGl() { return needQueryGl; }
    public void setNeedQueryGl(boolean needQueryGl) { this.needQueryGl = needQueryGl; }

}
