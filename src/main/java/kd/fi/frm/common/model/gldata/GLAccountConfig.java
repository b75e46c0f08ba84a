/*
 * Accounts of an account-tab GL query.
 */
package kd.fi.frm.common.model.gldata;

import java.util.HashSet;
import java.util.Set;

public class GLAccountConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty HashSet, so duplicate ids collapse and no order is kept; the setter keeps
     * the caller's set reference.
     */
    private Set<Long> accountIds = new HashSet<>();

    public Set<Long> getAccountIds() { return accountIds; }
    public void setAccountIds(Set<Long> accountIds) { this.accountIds = accountIds; }

}
