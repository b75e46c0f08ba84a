/*
 * Common parameters of a GL balance query (org, book type, account table, period, amounts and direction).
 */
package kd.fi.frm.common.model;

import java.util.HashMap;
import java.util.Map;
import java.math.BigDecimal;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.BalanceDcEnum;
import kd.fi.frm.common.enums.ReconAmountTypeEnum;

/**
 * Holds values only, with no checks: fields stay null or false until set, except type,
 * assistIndexMap and needQueryGl, which start with the defaults below.
 */
public class BaseGlDataParam implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private Long acctOrgID;
    private Long acctBookTypeID;
    private Long accountTableID;
    private Long periodid;
    private Long currencyId;
    /**
     * balanceDc and dc are set separately; neither setter derives or checks the other, so a caller
     * must keep the two consistent.
     */
    private BalanceDcEnum balanceDc;
    /**
     * Null until set: unlike the plan builder, which falls back to DEBIT_CREDIT_CLOSE for unknown
     * codes, no default is applied here.
     */
    private ReconAmountTypeEnum balanceBasis;
    private ReconAmountTypeEnum reconAmountType;
    private BigDecimal dc;
    /**
     * Defaults to Acct, so a parameter never given a type counts as an account-tab query, the case
     * treated as currency-only matching.
     */
    private AssistTypeEnum type = AssistTypeEnum.Acct;
    /**
     * Maps an assist key to its slot index (the plan builder numbers ledger slots from 0); starts
     * empty rather than null, and the setter keeps the given map itself, so changes the caller
     * makes later show through.
     */
    private Map<String, Integer> assistIndexMap = new HashMap<>();
    private boolean init;
    private boolean localCurrency;
    /**
     * Starts true, so the GL balance is queried unless a caller turns it off.
     */
    private boolean needQueryGl = true;

    public Long getAcctOrgID() { return acctOrgID; }
    public void setAcctOrgID(Long acctOrgID) { this.acctOrgID = acctOrgID; }
    public Long getAcctBookTypeID() { return acctBookTypeID; }
    public void setAcctBookTypeID(Long acctBookTypeID) { this.acctBookTypeID = acctBookTypeID; }
    public Long getAccountTableID() { return accountTableID; }
    public void setAccountTableID(Long accountTableID) { this.accountTableID = accountTableID; }
    public Long getPeriodid() { return periodid; }
    public void setPeriodid(Long periodid) { this.periodid = periodid; }
    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
    public BalanceDcEnum getBalanceDc() { return balanceDc; }
    public void setBalanceDc(BalanceDcEnum balanceDc) { this.balanceDc = balanceDc; }
    public ReconAmountTypeEnum getBalanceBasis() { return balanceBasis; }
    public void setBalanceBasis(ReconAmountTypeEnum balanceBasis) { this.balanceBasis = balanceBasis; }
    public ReconAmountTypeEnum getReconAmountType() { return reconAmountType; }
    public void setReconAmountType(ReconAmountTypeEnum reconAmountType) { this.reconAmountType = reconAmountType; }
    public BigDecimal getDc() { return dc; }
    public void setDc(BigDecimal dc) { this.dc = dc; }
    public AssistTypeEnum getType() { return type; }
    public void setType(AssistTypeEnum type) { this.type = type; }
    public Map<String, Integer> getAssistIndexMap() { return assistIndexMap; }
    public void setAssistIndexMap(Map<String, Integer> assistIndexMap) { this.assistIndexMap = assistIndexMap; }
    public boolean isInit() { return init; }
    public void setInit(boolean init) { this.init = init; }
    public boolean isLocalCurrency() { return localCurrency; }
    public void setLocalCurrency(boolean localCurrency) { this.localCurrency = localCurrency; }
    public boolean isNeedQueryGl() { return needQueryGl; }
    public void setNeedQueryGl(boolean needQueryGl) { this.needQueryGl = needQueryGl; }

}
