/*
 * Period (close) reconciliation: the shared flow of AbstractReconciliationService with the
 * period-close type. Also used by the summary API task.
 */
package kd.fi.frm.mservice.impl;

import kd.fi.frm.common.model.ReconciliationParamModel;

public class ReconciliationPeriodCloseService extends AbstractReconciliationService {
    public static final int TYPE_PERIOD_CLOSE = 1;

    public ReconciliationPeriodCloseService(ReconciliationParamModel paramModel) {
        super(TYPE_PERIOD_CLOSE, paramModel);
    }
}
