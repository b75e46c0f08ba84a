/*
 * Chooses the ledger balance handler for an assist type through a small builder: Acct gets the
 * account handler, and every other type gets the assist handler.
 */
package kd.fi.frm.mservice.gldata;

import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.BaseGlDataParam;

public class GlBalanceExecutor {

    public static GlBalanceBuilder handlerBuilder(AssistTypeEnum assistTypeEnum) {
        return new GlBalanceBuilder(assistTypeEnum);
    }

    public static class GlBalanceBuilder {
        private final AssistTypeEnum assistTypeEnum;
        private BaseGlDataParam glDataParam;

        public GlBalanceBuilder(AssistTypeEnum assistTypeEnum) {
            this.assistTypeEnum = assistTypeEnum;
        }

        public GlBalanceBuilder glDataParam(BaseGlDataParam glDataParam) {
            this.glDataParam = glDataParam;
            return this;
        }

        /**
         * glDataParam is passed as set, and stays null if glDataParam was never called. A null
         * assist type also falls to the assist handler.
         */
        public AbstractGlBalanceHandler build() {
            if (AssistTypeEnum.Acct == assistTypeEnum) {
                return new AcctGlBalanceHandler(glDataParam);
            } else {
                return new AssistGlBalanceHandler(glDataParam);
            }
        }
    }
}
