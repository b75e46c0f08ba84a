/*
 * Base of the ledger-side data services: keeps the GL query parameter, the run parameters, the
 * account balance directions (dcMap, filled while accounts are resolved) and the result layout.
 */
package kd.fi.frm.mservice.gldata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.enums.AssistTypeEnum;

public abstract class AbstractGLDataService {

    protected final Log logger = LogFactory.getLog(getClass());
    protected BaseGlDataParam param;
    protected ReconciliationParamModel paramModel;
    protected RowMeta rowMeta;
    /** account master id -> direction (1 debit, -1 credit). */
    protected Map<Long, Integer> dcMap = new HashMap<>(16);

    public AbstractGLDataService(BaseGlDataParam param, ReconciliationParamModel paramModel) {
        this.param = param;
        this.paramModel = paramModel;
        this.rowMeta = param.getType() == AssistTypeEnum.Acct || param.getType() == null
                ? FRMDataSetModel.getGLAcctRowMeta() : FRMDataSetModel.getGLRowMeta();
    }

    public abstract DataSet execute();

    /** The period's vouchers of the org and book type with entries on the accounts. */
    protected QFilter[] voucherFilters(Set<Long> accountIds) {
        return new QFilter[]{new QFilter("org", QCP.equals, param.getAcctOrgID()),
                new QFilter("booktype", QCP.equals, param.getAcctBookTypeID()),
                new QFilter("period", QCP.equals, param.getPeriodid()),
                new QFilter("entries.account", QCP.in, accountIds)};
    }

    /** An empty data set in this service's row layout. */
    protected DataSet buildEmptyGlDataSet() {
        return Algo.create(getClass().getName()).createDataSetBuilder(rowMeta).build();
    }
}
