/* Stand-in for the host platform: only the members this module calls. */
package kd.fi.bd.service.balance;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlDataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Ledger balance query over the balance table (gl_balance unless QueryParam names another entity; one row
 * per org, book type, period, account, assist group and currency). Rows are those of the given orgs and
 * book type whose period lies in [startPeriod, endPeriod] (period ids compared as numbers) and whose
 * account matches the QueryParam account filter on bd_accountview (restricted to the account table and,
 * if asked, to leaf accounts), plus the custom filters. The selector is an ORM selector on the balance entity.
 */
public class BalanceQueryExecutor {
    private static final BalanceQueryExecutor INSTANCE = new BalanceQueryExecutor();

    public static BalanceQueryExecutor getInstance() {
        return INSTANCE;
    }

    public DataSet getBalance(String selector, Long[] orgIds, Long bookTypeId, Long accountTableId,
                              Long startPeriod, Long endPeriod, QueryParam queryParam) {
        QueryParam qp = queryParam == null ? new QueryParam() : queryParam;
        String entity = qp.getBalEntityType() == null ? "gl_balance" : qp.getBalEntityType().getName();
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "in", orgIds == null ? new Long[0] : orgIds));
        filters.add(new QFilter("booktype", "=", bookTypeId));
        if (startPeriod != null && startPeriod.equals(endPeriod)) {
            filters.add(new QFilter("period", "=", startPeriod));
        } else {
            if (startPeriod != null) filters.add(new QFilter("period", ">=", startPeriod));
            if (endPeriod != null) filters.add(new QFilter("period", "<=", endPeriod));
        }
        filters.add(new AccountFilter(qp.getAccountFilter(), accountTableId, qp.isOnlyLeafAcctBal()));
        filters.addAll(qp.getCustomFilter());
        List<Object> params = new ArrayList<>();
        return new SqlDataSet(QueryServiceHelper.buildSql(entity, selector, filters.toArray(new QFilter[0]), null, params), params);
    }

    /** "account in (select id from bd_accountview where ...)". */
    private static class AccountFilter extends QFilter {
        private static final long serialVersionUID = 1L;
        private final QFilter acctFilter;
        private final Long accountTableId;
        private final boolean onlyLeaf;

        AccountFilter(QFilter acctFilter, Long accountTableId, boolean onlyLeaf) {
            super("account", "in", null);
            this.acctFilter = acctFilter;
            this.accountTableId = accountTableId;
            this.onlyLeaf = onlyLeaf;
        }

        @Override
        public String toSql(List<Object> params, Function<String, String> column) {
            List<QFilter> conds = new ArrayList<>();
            if (acctFilter != null) conds.add(acctFilter);
            if (accountTableId != null && accountTableId != 0L) conds.add(new QFilter("accounttable", "=", accountTableId));
            if (onlyLeaf) conds.add(new QFilter("isleaf", "=", true));
            List<Object> sub = new ArrayList<>();
            String sql = QueryServiceHelper.buildSql("bd_accountview", "id", conds.toArray(new QFilter[0]), null, sub);
            params.addAll(sub);
            return "(" + column.apply("account") + " in (select \"id\" from (" + sql + ") acc))";
        }
    }
}
