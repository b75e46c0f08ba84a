/*
 * Builds the general-ledger query for the plain Assist reconciliation tab and returns the ledger
 * amounts as a DataSet. Before querying, it fills in account ids on planDetailModel when the
 * detail has none, so the query and any later readers of that model see a concrete account list.
 * The query parameters merge plan, run and detail settings. The source is chosen the same way as
 * for the other assist tab: an app report query when the app has a GL reference config, otherwise
 * the balance service or the GL data service according to a system parameter.
 */
package kd.fi.frm.mservice.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model2.GLAccountConfig2;
import kd.fi.frm.common.model2.GLDataParam2;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.mservice.gldata.GLBalanceService;
import kd.fi.frm.mservice.gldata.GLDataService2;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptGlDataQueryService;

public class ReconService4Assist extends AbstractReconTabService {

    public ReconService4Assist(ReconciliationParamModel paramModel, BizReconPlanModel planModel,
                               BizReconPlanDetailModel planDetailModel) {
        super(paramModel, planModel, planDetailModel);
    }

    /**
     * Identifies this service's tab by the numeric value of the Assist assist type.
     */
    @Override
    protected int getReconTabIndex() {
        return AssistTypeEnum.Assist.getValue();
    }

    @Override
    public DataSet getGlAmount() {
        // A detail without configured accounts gets its ids derived here. The
        // frm_acct_assistid_enable parameter picks the source: the assist type condition list when
        // it is on, the assist account type list when it is off. Both lookups are scoped to the
        // plan's account table and org and to the run's period. The result is written back into
        // planDetailModel, not kept locally.
        if (!planDetailModel.getHasAccount()) {
            boolean getAcctByAssistIdEnable = FaBillParamUtils.getBooleanValue(0L, "frm_acct_assistid_enable");
            if (getAcctByAssistIdEnable){
                planDetailModel.setAccountIds(ReconServiceHelper
                        .getAcctIdsByAssistConfig(planDetailModel.getAsstTypeCondList(), planModel.getAccoutTableId(),
                                planModel.getOrgId(), paramModel.getPeriodId()));
            }
            else {
                planDetailModel.setAccountIds(ReconServiceHelper.getAcctIds(planDetailModel.getAssistAcctTypeList(),
                        planModel.getAccoutTableId(), planModel.getOrgId(), paramModel.getPeriodId()));
            }
        }
        // Copies the detail's lists into fresh HashSets, so the config gets its own de-duplicated
        // collections. Repeated account ids or assist types appear once.
        Set<String> assistSet = new HashSet<>();
        Set<Long> acctIds = new HashSet<>();
        assistSet.addAll(planDetailModel.getAssistAcctTypeList());
        acctIds.addAll(planDetailModel.getAccountIds());

        GLDataParam2 glparam = new GLDataParam2();
        glparam.setAcctOrgID(planModel.getOrgId());
        glparam.setAccountTableID(planModel.getAccoutTableId());
        glparam.setPeriodid(paramModel.getPeriodId());
        glparam.setAcctBookTypeID(paramModel.getBookTypeId());
        glparam.setInit(paramModel.isInit());
        glparam.setLocalCurrency(paramModel.isLocalCurrency());
        glparam.setCurrencyId(paramModel.getCurrency());
        // Marks the query as type Assist. Unlike the Asstact tab, this tab leaves the
        // need-query-GL flag unset.
        glparam.setType(AssistTypeEnum.Assist);
        glparam.setReconAmountType(planModel.getReconAmountType());
        glparam.setBalanceBasis(planDetailModel.getBalanceBasis());

        GLAccountConfig2 glconfig = new GLAccountConfig2();
        glconfig.setAccountIds(acctIds);
        glconfig.setFlexfields(assistSet);
        glconfig.setIgnoreEmpty(planDetailModel.isIgnoreEmpty());
        if (planDetailModel != null) {
            glconfig.setAsstTypeflexIds(planDetailModel.getAssistFlexIdList().stream().collect(Collectors.toSet()));
        }
        glconfig.setAssistValueRange(planDetailModel.getAssistValueRange());
        glparam.setAssistIndexMap(planDetailModel.getGlAssistIndexMap());
        glparam.setAccountConfig(glconfig);
        glparam.setBalanceDc(planDetailModel.getBalanceDc());
        glparam.setDc(planDetailModel.getDc());
        DataSet dataSet = null;

        // Chooses the query service: an app-specific report query when a GL reference config
        // exists for the plan's app, otherwise the system parameter picks GLBalanceService or
        // GLDataService2.
        DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
        if (bizAppRefGlConfig == null) {
            boolean queryGlBalanceByService = FaBillParamUtils.getBooleanValue(0L, "frm_query_gl_balance_by_service",true);
            if (queryGlBalanceByService) {
                GLBalanceService glBalanceService = new GLBalanceService(glparam, paramModel);
                dataSet = glBalanceService.execute();
            } else {
                GLDataService2 glService = new GLDataService2(glparam, paramModel);
                dataSet = glService.execute();
            }
        } else {
            RptGlDataQueryService glService = new RptGlDataQueryService(bizAppRefGlConfig, glparam);
            dataSet = glService.execute();
        }
        return dataSet;
    }
}
