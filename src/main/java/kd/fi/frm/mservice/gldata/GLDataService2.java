/*
 * Assist-level ledger amounts from audited vouchers (gl_voucher entries) when the balance service
 * is switched off by system parameter: sums per currency and the voucher entry assist group.
 */
package kd.fi.frm.mservice.gldata;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.GLDataParam2;

public class GLDataService2 extends AbstractGLDataService {

    public GLDataService2(BaseGlDataParam param, ReconciliationParamModel paramModel) {
        super(param, paramModel);
    }

    @Override
    public DataSet execute() {
        java.util.Set<Long> accountIds = ((GLDataParam2) param).getAccountConfig().getAccountIds();
        if (!param.isNeedQueryGl() || accountIds == null || accountIds.isEmpty() || param.isInit()) {
            return buildEmptyGlDataSet();
        }
        String amt = param.isLocalCurrency() ? "local" : "for";
        String cur = param.isLocalCurrency() && param.getCurrencyId() != null ? String.valueOf(param.getCurrencyId())
                : "entries.currency";
        QFilter[] filters = {new QFilter("org", QCP.equals, param.getAcctOrgID()),
                new QFilter("booktype", QCP.equals, param.getAcctBookTypeID()),
                new QFilter("period", QCP.equals, param.getPeriodid()),
                new QFilter("entries.account", QCP.in, accountIds)};
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                cur + " currency_gl,entries.assgrp glassgrps,entries.account account,entries.debit" + amt
                        + " debitamount_gl,entries.credit" + amt + " creditamount_gl", filters, null);
        return ds.groupBy(new String[]{"currency_gl"}).groupConcat("glassgrps").groupConcat("account")
                .sum("debitamount_gl").sum("creditamount_gl").finish();
    }
}
