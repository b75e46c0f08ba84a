/*
 * Outcome of resolving the accounting book for a business book / org: a result code (Pass, or
 * a failure such as noBook / moreBook / notonly; null where the caller treats "no error" as
 * null), the book, its book type and accounting org, and the business ids (business books and
 * orgs) reconciled against that book.
 */
package kd.fi.frm.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

public class RecAccountBookResult {
    private ReconcilationResultEnum code;
    private Long acctBookId = 0L;
    private Long acctBookTypeId = 0L;
    private Long acctOrgId = 0L;
    private Set<Long> bizIds = new HashSet<>(8);

    public RecAccountBookResult() {
    }

    public RecAccountBookResult(ReconcilationResultEnum code) {
        this.code = code;
    }

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public Long getAcctBookId() {
        return acctBookId;
    }

    public void setAcctBookId(Long acctBookId) {
        this.acctBookId = acctBookId;
    }

    public Long getAcctBookTypeId() {
        return acctBookTypeId;
    }

    public void setAcctBookTypeId(Long acctBookTypeId) {
        this.acctBookTypeId = acctBookTypeId;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Set<Long> getBizIds() {
        return bizIds;
    }

    public void setBizIds(Set<Long> bizIds) {
        this.bizIds = bizIds;
    }
}
