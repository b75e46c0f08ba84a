/*
 * Reconciliation of initial (opening) balances: the shared flow of AbstractReconciliationService
 * with the init type; paramModel.isInit() drives the init-specific branches there.
 */
package kd.fi.frm.mservice.impl;

import kd.fi.frm.common.model.ReconciliationParamModel;

public class ReconciliationInitService extends AbstractReconciliationService {
    public static final int TYPE_INIT = 0;

    public ReconciliationInitService(ReconciliationParamModel paramModel) {
        super(TYPE_INIT, paramModel);
        paramModel.setInit(true);
    }
}
