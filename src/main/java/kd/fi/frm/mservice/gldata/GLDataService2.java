/*
 * Assist-level ledger amounts from audited vouchers (gl_voucher entries) when the balance service
 * is switched off by system parameter: the voucher entries, summed per currency and assist values
 * by the assist balance handler.
 */
package kd.fi.frm.mservice.gldata;

import kd.bos.algo.DataSet;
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
        return buildVoucherGlDataSet(accountIds,
                "entries.account.masterid account,entries.assgrp assgrp,entries.assgrp.value assvals,entries.currency currency");
    }
}
