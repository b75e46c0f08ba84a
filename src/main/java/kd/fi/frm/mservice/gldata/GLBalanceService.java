/*
 * Queries general-ledger balances for one reconciliation period and turns them into the
 * ledger-side data set. The handler picked by assist type supplies the row layout, selector, query
 * parameters and result shaping. This class resolves accounts and calls the balance executor.
 */
package kd.fi.frm.mservice.gldata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.BaseGlDataParam;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.util.ReconciliationUtil;

/**
 * 总余查询
 *
 */
public class GLBalanceService extends AbstractGLDataService {

    private final AbstractGlBalanceHandler glBalanceHandler;

    /**
     * The handler is chosen from the parameter's assist type, and its row layout becomes this
     * service's rowMeta.
     */
    public GLBalanceService(BaseGlDataParam glDataParam, ReconciliationParamModel paramModel) {
        super(glDataParam, paramModel);
        this.glBalanceHandler = GlBalanceExecutor.handlerBuilder(glDataParam.getType()).glDataParam(glDataParam).build();
        this.rowMeta = glBalanceHandler.getRowMeta();
    }

    @Override
    public DataSet execute() {
        // 核算维度过滤条件查不到数据，且不需要补充科目，直接返回
        if (!param.isNeedQueryGl() && param.getType() != AssistTypeEnum.Acct) {
            logger.info("核算维度过滤条件查不到数据，不查总账直接返回。");
            return buildEmptyGlDataSet();
        }

        Set<Long> accountIds = glBalanceHandler.getAccountIds();
        Set<Long> acctIdSet = new HashSet<>(16);
        Set<Long> acctMasterSet = new HashSet<>(16);
        // The account ids from the handler are passed with the account org, table and period,
        // together with empty sets and the inherited dcMap. Only acctIdSet goes into the account
        // filter; dcMap is later handed to buildGlDataSet.
        ReconciliationUtil.initAccountInfo(param.getAcctOrgID(), param.getAccountTableID(), param.getPeriodid(), accountIds, acctIdSet, acctMasterSet, dcMap);

        // 科目过滤
        QFilter accountFilter = new QFilter("id", QCP.in, acctIdSet);

        String oriSelector = glBalanceHandler.buildSelector();

        // 查询参数实体
        QueryParam queryParam = glBalanceHandler.buildQueryParam();
        queryParam.setAccountFilter(accountFilter);
        // 只查末级科目余额
        queryParam.setOnlyLeafAcctBal(true);

        BalanceQueryExecutor balanceQueryService = BalanceQueryExecutor.getInstance();
        // Start and end period are the same, so the balances cover one period, for all orgs in the
        // parameters and only leaf accounts.
        DataSet balanceDataSet = balanceQueryService.getBalance(oriSelector,
                paramModel.getOrgIds().toArray(new Long[0]),
                paramModel.getBookTypeId(),
                param.getAccountTableID(),
                paramModel.getPeriodId(),
                paramModel.getPeriodId(),
                queryParam);

        // 处理结果
        balanceDataSet = glBalanceHandler.updateAmount(balanceDataSet, param.getReconAmountType());

        DataSet dataSet = glBalanceHandler.buildGlDataSet(balanceDataSet, dcMap,paramModel.isShowZeroRow());
        // The raw balance set is closed once the handler has built the result from it.
        balanceDataSet.close();
        return dataSet;
    }

}
