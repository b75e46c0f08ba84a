/*
 * Builds the general-ledger query for the Asstact reconciliation tab and returns the ledger
 * amounts as a DataSet. Plan-level values (org, account table, amount type, app) come from
 * planModel. Run-level values (period, book type, init flag, currency) come from paramModel.
 * Account and assist filters come from planDetailModel. The query runs through one of three
 * services chosen per call: an app-specific report query when the app has a GL reference config,
 * otherwise GLBalanceService or GLDataService2 according to a system parameter.
 */
package kd.fi.frm.mservice.impl;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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

public class ReconService4AccountAssist extends AbstractReconTabService{

    private final static Log logger = LogFactory.getLog(ReconService4AccountAssist.class);


    public ReconService4AccountAssist(ReconciliationParamModel paramModel, BizReconPlanModel planModel,
                                      BizReconPlanDetailModel planDetailModel) {
        super(paramModel, planModel, planDetailModel);
    }

    /**
     * Identifies this service's tab by the numeric value of the Asstact assist type.
     */
    @Override
    protected int getReconTabIndex() {
        return AssistTypeEnum.Asstact.getValue();
    }

    @Override
    public DataSet getGlAmount() {

        // Fills GLDataParam2 in full before any service is built, since every one of the three
        // services receives this same object.
        GLDataParam2 glparam = new GLDataParam2();
        glparam.setAcctOrgID(planModel.getOrgId());
        glparam.setAccountTableID(planModel.getAccoutTableId());
        glparam.setPeriodid(paramModel.getPeriodId());
        glparam.setAcctBookTypeID(paramModel.getBookTypeId());
        glparam.setInit(paramModel.isInit());
        glparam.setLocalCurrency(paramModel.isLocalCurrency());
        glparam.setCurrencyId(paramModel.getCurrency());
        glparam.setType(AssistTypeEnum.Asstact);
        glparam.setReconAmountType(planModel.getReconAmountType());
        glparam.setBalanceBasis(planDetailModel.getBalanceBasis());
        // Copies the detail's need-query-GL flag to the query; the plain assist tab does not set
        // this flag.
        glparam.setNeedQueryGl(planDetailModel.isNeedQueryGl());

        GLAccountConfig2 glconfig = new GLAccountConfig2();
        glconfig.setAccountIds(planDetailModel.getAccountIds());
        // The detail's lists are collected into sets, so duplicate entries collapse; for example,
        // flex fields ["a","a","b"] become {"a","b"}.
        glconfig.setFlexfields(planDetailModel.getAssistAcctTypeList().stream().collect(Collectors.toSet()));
        glconfig.setAsstTypeflexIds(planDetailModel.getAssistFlexIdList().stream().collect(Collectors.toSet()));
        glconfig.setIgnoreEmpty(planDetailModel.isIgnoreEmpty());
        glconfig.setAssistValueRange(planDetailModel.getAssistValueRange());
        glparam.setAccountConfig(glconfig);
        glparam.setAssistIndexMap(planDetailModel.getGlAssistIndexMap());
        glparam.setBalanceDc(planDetailModel.getBalanceDc());
        glparam.setDc(planDetailModel.getDc());
        DataSet dataSet = null;
        // When the app has a GL reference config, that config drives an app-specific report query;
        // when it has none, the system parameter chooses between the balance service and the GL
        // data service.
        DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
        if (bizAppRefGlConfig == null) {
            // The parameter is read at org 0L with true passed as the third argument, unlike the
            // two-argument reads of other parameters here.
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
