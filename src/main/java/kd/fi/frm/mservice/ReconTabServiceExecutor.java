/*
 * Builds the tab service of one plan detail by its assist type: account -> ReconService4Account,
 * assist -> ReconService4Assist, account plus assist -> ReconService4AccountAssist.
 */
package kd.fi.frm.mservice;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.mservice.impl.AbstractReconTabService;
import kd.fi.frm.mservice.impl.ReconService4Account;
import kd.fi.frm.mservice.impl.ReconService4AccountAssist;
import kd.fi.frm.mservice.impl.ReconService4Assist;

public class ReconTabServiceExecutor {

    /**
     * Starts a builder with the assist type fixed; set the plan, param and detail models through
     * the chained setters before calling build().
     */
    public static Builder serviceBuilder(AssistTypeEnum assistType) {
        return new Builder(assistType);
    }

    public static class Builder {
        private final AssistTypeEnum assistType;
        private BizReconPlanModel planModel;
        private ReconciliationParamModel paramModel;
        private BizReconPlanDetailModel detailModel;

        /**
         * Package-private, so code outside this package gets a Builder only through
         * serviceBuilder.
         */
        Builder(AssistTypeEnum assistType) {
            this.assistType = assistType;
        }

        public Builder planModel(BizReconPlanModel planModel) {
            this.planModel = planModel;
            return this;
        }

        public Builder paramModel(ReconciliationParamModel paramModel) {
            this.paramModel = paramModel;
            return this;
        }

        public Builder detailModel(BizReconPlanDetailModel detailModel) {
            this.detailModel = detailModel;
            return this;
        }

        public AbstractReconTabService build() {
            // Checked before the switch, because switching on a null enum would throw a
            // NullPointerException instead of this clearer message.
            if (assistType == null) {
                throw new IllegalArgumentException("assistType is null");
            }
            switch (assistType) {
                case Acct:
                    // Models never set on the builder are passed to the service constructors as
                    // null; build() does not check them.
                    return new ReconService4Account(paramModel, planModel, detailModel);
                case Assist:
                    return new ReconService4Assist(paramModel, planModel, detailModel);
                // Any non-null type other than Acct and Assist falls here and gets the
                // account-plus-assist service.
                default:
                    return new ReconService4AccountAssist(paramModel, planModel, detailModel);
            }
        }
    }
}
