/* Stand-in for the host platform: only the members this module calls. */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Options of a balance query: balance entity (default gl_balance), account filter, extra filters. */
public class QueryParam {
    private MainEntityType balEntityType;
    private QFilter accountFilter;
    private boolean onlyLeafAcctBal;
    private final List<QFilter> customFilter = new ArrayList<>();

    public MainEntityType getBalEntityType() {
        return balEntityType;
    }

    public void setBalEntityType(MainEntityType balEntityType) {
        this.balEntityType = balEntityType;
    }

    /** Filter on bd_accountview selecting the accounts whose balances are read. */
    public QFilter getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    /** Filters on the balance entity itself (mutable). */
    public List<QFilter> getCustomFilter() {
        return customFilter;
    }
}
