/*
 * Account-level ledger amounts read straight from audited vouchers (gl_voucher with its entries)
 * instead of the balance service: opening, debit, credit and closing per currency in the GL account
 * row layout (currency_gl, openingbalance_gl, debitamount_gl, creditamount_gl, closingbalance_gl),
 * of the caller's currencies unless local amounts are reconciled.
 */
package kd.fi.frm.mservice.gldata;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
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
        QFilter[] currencies = param.isLocalCurrency() ? new QFilter[0]
                : new QFilter[]{new QFilter("entries.currency", QCP.in, ((GLDataParam) param).getCurrencyIds())};
        return buildVoucherGlDataSet(accountIds, "entries.account.masterid account,entries.currency currency", currencies);
    }
}
