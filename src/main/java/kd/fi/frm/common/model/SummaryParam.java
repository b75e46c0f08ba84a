/*
 * Request of the summary-data API: one org, book type, period and app, optional account
 * numbers and which rows (all or differences only) to keep.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;
import java.util.List;

import kd.fi.frm.common.enums.ReconDataTypeEnum;

/**
 * The ids are primitive longs, so an unset org, book type or period reads as 0 rather than null,
 * unlike ReconciliationParam's Long ids. appId, accountNumbers and reconDataTypeEnum stay null
 * until set.
 */
public class SummaryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private String appId;
    private long orgId;
    private long bookTypeId;
    private long periodId;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through here.
     * Null until it is set.
     */
    private List<String> accountNumbers;
    private ReconDataTypeEnum reconDataTypeEnum;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public List<String> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(List<String> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    /**
     * Null until set; nothing here supplies a default row selection.
     */
    public ReconDataTypeEnum getReconDataTypeEnum() {
        return reconDataTypeEnum;
    }

    public void setReconDataTypeEnum(ReconDataTypeEnum reconDataTypeEnum) {
        this.reconDataTypeEnum = reconDataTypeEnum;
    }
}
