/*
 * Parameters of a detail (voucher/bill relation) query of one plan entry.
 */
package kd.fi.frm.common.model2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.ConfigurationUtil;

/**
 * Serializable parameter bag with no validation; every setter stores the given reference, without
 * copying it.
 */
public class RelationDataParam3 implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The Long fields are null until set, so unboxing them into long in a caller throws
     * NullPointerException.
     */
    private Long id;
    private String appId;
    private Long acctOrgID;
    private Long acctBookTypeID;
    private Long accountTableId;
    private Long periodid;
    /**
     * A single currency id, unlike GLDataParam, which holds a set of currency ids.
     */
    private Long currency;
    /**
     * Each set and map field starts empty rather than null, so callers can add to them without a
     * null check unless a setter has replaced them with null.
     */
    private Set<Long> accountIds = new HashSet<>();
    private Set<Long> assgrpSet = new HashSet<>();
    /**
     * assistMap and bizAssistMap share the shape Map<String, Set<Long>> but are separate maps;
     * filling one leaves the other empty.
     */
    private Map<String, Set<Long>> assistMap = new HashMap<>();
    private Map<String, Set<Long>> bizAssistMap = new HashMap<>();
    /**
     * Null until set; the shown code only stores this string id.
     */
    private String vchCacheDataSetId;
    /**
     * Defaults to false.
     */
    private boolean export;
    /**
     * Declared with its accessors between the other fields; same key-to-id-set shape as the
     * GLAccountConfig2 field of the same name, but this class has no emptiness helper, so callers
     * check null and isEmpty themselves.
     */
    private Map<String, Set<Long>> assistValueRange = new HashMap<>();
    public Map<String, Set<Long>> getAssistValueRange() { return assistValueRange; }
    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) { this.assistValueRange = assistValueRange; }
    /**
     * Defaults to false; the shown code only stores it.
     */
    private boolean showAll;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Long getAcctOrgID() { return acctOrgID; }
    public void setAcctOrgID(Long acctOrgID) { this.acctOrgID = acctOrgID; }
    public Long getAcctBookTypeID() { return acctBookTypeID; }
    public void setAcctBookTypeID(Long acctBookTypeID) { this.acctBookTypeID = acctBookTypeID; }
    public Long getAccountTableId() { return accountTableId; }
    public void setAccountTableId(Long accountTableId) { this.accountTableId = accountTableId; }
    public Long getPeriodid() { return periodid; }
    public void setPeriodid(Long periodid) { this.periodid = periodid; }
    public Long getCurrency() { return currency; }
    public void setCurrency(Long currency) { this.currency = currency; }
    public Set<Long> getAccountIds() { return accountIds; }
    public void setAccountIds(Set<Long> accountIds) { this.accountIds = accountIds; }
    public Set<Long> getAssgrpSet() { return assgrpSet; }
    public void setAssgrpSet(Set<Long> assgrpSet) { this.assgrpSet = assgrpSet; }
    public Map<String, Set<Long>> getAssistMap() { return assistMap; }
    public void setAssistMap(Map<String, Set<Long>> assistMap) { this.assistMap = assistMap; }
    public Map<String, Set<Long>> getBizAssistMap() { return bizAssistMap; }
    public void setBizAssistMap(Map<String, Set<Long>> bizAssistMap) { this.bizAssistMap = bizAssistMap; }
    public String getVchCacheDataSetId() { return vchCacheDataSetId; }
    public void setVchCacheDataSetId(String vchCacheDataSetId) { this.vchCacheDataSetId = vchCacheDataSetId; }
    public boolean isExport() { return export; }
    public void setExport(boolean export) { this.export = export; }
    public boolean isShowAll() { return showAll; }
    public void setShowAll(boolean showAll) { this.showAll = showAll; }
    /** Most detail rows a detail query returns (prop.fi.ai.recon.detaillimit, as AbstractDetailService reads it). */
    public static int getDetailLimit() { return ConfigurationUtil.getInteger("prop.fi.ai.recon.detaillimit", 1000); }
}
