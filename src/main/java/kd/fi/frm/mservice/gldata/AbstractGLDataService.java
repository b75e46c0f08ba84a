/*
 * Base of the ledger-side data services: keeps the GL query parameter, the run parameters, the
 * account balance directions (dcMap, filled while accounts are resolved) and the result layout.
 */
package kd.fi.frm.mservice.gldata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.FRMDataSetModel;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.util.ReconciliationUtil;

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

    /**
     * The audited vouchers of the org and book type with entries on the accounts, of the period
     * (periodCp "=") or of the periods before it ("<"), narrowed by the extra filters.
     */
    protected QFilter[] voucherFilters(Set<Long> accountIds, String periodCp, QFilter... more) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("org", QCP.equals, param.getAcctOrgID()),
                new QFilter("booktype", QCP.equals, param.getAcctBookTypeID()),
                new QFilter("period", periodCp, param.getPeriodid()),
                new QFilter("billstatus", QCP.equals, "C"),
                new QFilter("entries.account", QCP.in, accountIds)));
        filters.addAll(Arrays.asList(more));
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The voucher entries in the balance rows' shape (the given fields, then beginlocal, debitlocal,
     * creditlocal, endlocal, debit minus credit as the balances hold them): the opening from the
     * earlier periods, the period's debit and credit and the closing; the balance handler of this
     * service's type then signs and sums them by the account directions in dcMap.
     */
    protected DataSet buildVoucherGlDataSet(Set<Long> accountIds, String fields, QFilter... more) {
        String amt = param.isLocalCurrency() ? "local" : "ori";
        String net = "entries.debit" + amt + "-entries.credit" + amt;
        DataSet before = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher",
                fields + "," + net + " beginlocal,0 debitlocal,0 creditlocal," + net + " endlocal",
                voucherFilters(accountIds, QCP.less_than, more), null);
        DataSet period = QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", fields
                + ",0 beginlocal,entries.debit" + amt + " debitlocal,entries.credit" + amt + " creditlocal," + net
                + " endlocal", voucherFilters(accountIds, QCP.equals, more), null);
        ReconciliationUtil.initAccountInfo(param.getAcctOrgID(), param.getAccountTableID(), param.getPeriodid(),
                accountIds, new HashSet<>(), new HashSet<>(), dcMap);
        AbstractGlBalanceHandler handler = GlBalanceExecutor.handlerBuilder(param.getType()).glDataParam(param).build();
        return handler.buildGlDataSet(handler.updateAmount(before.union(period), param.getReconAmountType()), dcMap,
                paramModel.isShowZeroRow());
    }

    /** An empty data set in this service's row layout. */
    protected DataSet buildEmptyGlDataSet() {
        return Algo.create(getClass().getName()).createDataSetBuilder(rowMeta).build();
    }
}
