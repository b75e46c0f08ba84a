/*
 * Account-level ledger amounts read straight from audited vouchers (gl_voucher with its entries)
 * instead of the balance service: debit/credit of the period per currency in the GL account row
 * layout (currency_gl, openingbalance_gl, debitamount_gl, creditamount_gl, closingbalance_gl).
 */
package kd.fi.frm.mservice.gldata;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.gldata.GLDataParam;

public class GLDataService extends AbstractGLDataService {

    public GLDataService(BaseGlDataParam param, ReconciliationParamModel paramModel) {
        super(param, paramModel);
    }

    @Override
    public DataSet execute() {
        Set<Long> accountIds = ((GLDataParam) param).getAccountConfig().getAccountIds();
        if (accountIds == null || accountIds.isEmpty() || param.isInit()) {
            return buildEmptyGlDataSet();
        }
        String amt = param.isLocalCurrency() ? "local" : "ori";
        String cur = param.isLocalCurrency() && param.getCurrencyId() != null ? String.valueOf(param.getCurrencyId())
                : "entries.currency";
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                cur + " currency_gl,entries.debit" + amt + " debitamount_gl,entries.credit" + amt + " creditamount_gl",
                voucherFilters(accountIds), null);
        return ds.select(new String[]{"currency_gl", "0 openingbalance_gl", "debitamount_gl", "creditamount_gl",
                "0 closingbalance_gl"}).groupBy(new String[]{"currency_gl"}).sum("openingbalance_gl")
                .sum("debitamount_gl").sum("creditamount_gl").sum("closingbalance_gl").finish();
    }
}
