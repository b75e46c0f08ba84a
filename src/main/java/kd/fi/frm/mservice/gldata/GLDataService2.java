/*
 * Assist-level ledger amounts from audited vouchers (gl_voucher entries) when the balance service
 * is switched off by system parameter: the period's voucher entries, summed per currency and assist
 * values by the assist balance handler.
 */
package kd.fi.frm.mservice.gldata;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.common.util.ReconciliationUtil;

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
        String amt = param.isLocalCurrency() ? "local" : "ori";
        QFilter[] filters = {new QFilter("org", QCP.equals, param.getAcctOrgID()),
                new QFilter("booktype", QCP.equals, param.getAcctBookTypeID()),
                new QFilter("period", QCP.equals, param.getPeriodid()),
                new QFilter("entries.account", QCP.in, accountIds)};
        // voucher entries in the balance rows' shape, so the assist handler fills slots and sums them
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                "entries.account account,entries.assgrp assgrp,entries.assgrp.value assvals,0 beginlocal,"
                        + "entries.currency currency,entries.debit" + amt + " debitlocal,entries.credit" + amt
                        + " creditlocal,0 endlocal", filters, null);
        ReconciliationUtil.initAccountInfo(param.getAcctOrgID(), param.getAccountTableID(), param.getPeriodid(), accountIds,
                new java.util.HashSet<>(), new java.util.HashSet<>(), dcMap);
        return GlBalanceExecutor.handlerBuilder(param.getType()).glDataParam(param).build()
                .buildGlDataSet(ds, dcMap, paramModel.isShowZeroRow());
    }
}
