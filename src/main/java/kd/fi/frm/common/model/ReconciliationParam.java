/*
 * Request of the reconciliation API, parsed from its JSON parameter: business org and business
 * book, app number, period, optional account book type, init run, MQ execution and whether the
 * original result code is returned.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

/**
 * A plain bean with no validation and no defaults of its own. The ids are boxed Longs and stay
 * null until they are set. The three boolean flags read as false until they are set.
 */
public class ReconciliationParam implements Serializable {
    /**
     * Fixed at 1L, so serialised forms stay compatible across compatible field changes. Change it
     * only when old serialised instances should stop loading.
     */
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long bizBookId;
    private String appNumber;
    private Long periodId;
    /**
     * Boxed, so a request that names no account book type leaves it null. Readers must allow for
     * null before unboxing it.
     */
    private Long acctBookTypeId;
    /**
     * These three flags are primitives, so an omitted flag cannot be told apart from an explicit
     * false.
     */
    private boolean init;
    private boolean enableRuleMq;
    private boolean oriResult;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBizBookId() {
        return bizBookId;
    }

    public void setBizBookId(Long bizBookId) {
        this.bizBookId = bizBookId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public void setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
    }

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public boolean isEnableRuleMq() {
        return enableRuleMq;
    }

    public void setEnableRuleMq(boolean enableRuleMq) {
        this.enableRuleMq = enableRuleMq;
    }

    public boolean isOriResult() {
        return oriResult;
    }

    public void setOriResult(boolean oriResult) {
        this.oriResult = oriResult;
    }
}
