/*
 * Assist-level ledger amounts from audited vouchers (gl_voucher entries) when the balance service
 * is switched off by system parameter: the period's voucher entries, summed per currency and assist
 * values by the assist balance handler.
 */
package kd.fi.frm.mservice.gldata;

import java.util.HashSet;

import kd.bos.algo.DataSet;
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
        // voucher entries in the balance rows' shape, so the assist handler fills slots and sums them
        DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                "entries.account account,entries.assgrp assgrp,entries.assgrp.value assvals,0 beginlocal,"
                        + "entries.currency currency,entries.debit" + amt + " debitlocal,entries.credit" + amt
                        + " creditlocal,0 endlocal", voucherFilters(accountIds), null);
        ReconciliationUtil.initAccountInfo(param.getAcctOrgID(), param.getAccountTableID(), param.getPeriodid(), accountIds,
                new HashSet<>(), new HashSet<>(), dcMap);
        return GlBalanceExecutor.handlerBuilder(param.getType()).glDataParam(param).build()
                .buildGlDataSet(ds, dcMap, paramModel.isShowZeroRow());
    }
}
