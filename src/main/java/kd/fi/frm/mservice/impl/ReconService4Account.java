/*
 * Supplies ledger balances for the account difference tab: getReconTabIndex returns the account
 * tab, so execute blanks assist dimensions, and getGlAmount builds a GLDataParam from the plan,
 * plan detail and run parameters and passes it to one of three ledger query services.
 */
package kd.fi.frm.mservice.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;
import kd.fi.frm.common.model.gldata.GLAccountConfig;
import kd.fi.frm.common.model.gldata.GLDataParam;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.mservice.gldata.GLBalanceService;
import kd.fi.frm.mservice.gldata.GLDataService;
import kd.fi.frm.mservice.rpt.RptBizAppConfigServiceHelper;
import kd.fi.frm.mservice.rpt.invoke.RptGlDataQueryService;

/**
 * 按科目对账差异
 */
public class ReconService4Account extends AbstractReconTabService
{

	public ReconService4Account(ReconciliationParamModel paramModel, BizReconPlanModel planModel,
			BizReconPlanDetailModel planDetailModel) {
		super(paramModel, planModel, planDetailModel);
	}

	@Override
	protected int getReconTabIndex()
	{
		return AssistTypeEnum.Acct.getValue();
	}

	@Override
	public DataSet getGlAmount() {
		// 获取总账数据
		GLDataParam glparam = new GLDataParam();
		glparam.setAcctOrgID(planModel.getOrgId());
		glparam.setAccountTableID(planModel.getAccoutTableId());
		glparam.setInit(paramModel.isInit());
		glparam.setPeriodid(paramModel.getPeriodId());
		glparam.setLocalCurrency(paramModel.isLocalCurrency());
		glparam.setBalanceDc(planDetailModel.getBalanceDc());
		glparam.setDc(planDetailModel.getDc());
		Set<Long> allCurrencyIds = new HashSet<>();
		// Local-currency runs query only the current currency; otherwise the plan detail's
		// currency set is used and flagged special, falling back to the current currency when that
		// set is empty.
		if (paramModel.isLocalCurrency()) {
			allCurrencyIds.add(paramModel.getCurrency());
		} else {
			Set<Long> planCurrencyIds = planDetailModel.getCurrencyIds();
			if (planCurrencyIds.size() == 0) {
				allCurrencyIds.add(paramModel.getCurrency());// 方案币别范围为空时，取当前币别
			} else {
				glparam.setSpecialCurrency(true); // 方案币别设置了个性化币别范围
				allCurrencyIds.addAll(planCurrencyIds);
			}
		}
		glparam.setCurrencyIds(allCurrencyIds);
		glparam.setAcctBookTypeID(paramModel.getBookTypeId());
		glparam.setReconAmountType(planModel.getReconAmountType());
		glparam.setBalanceBasis(planDetailModel.getBalanceBasis());
		GLAccountConfig glconfig = new GLAccountConfig();
		glconfig.setAccountIds(planDetailModel.getAccountIds());
		glparam.setAccountConfig(glconfig);
		DataSet dataSet;
		// 判断业务应用是否有配置总账查询服务
		DynamicObject bizAppRefGlConfig = RptBizAppConfigServiceHelper.getBizAppRefGlConfig(planModel.getAppId());
		if (bizAppRefGlConfig == null) {
			// 未配置总账查询服务，则走默认业务逻辑
			boolean queryGlBalanceByService = FaBillParamUtils.getBooleanValue(0l, "frm_query_gl_balance_by_service", true);
			if (queryGlBalanceByService) {
				GLBalanceService glBalanceService = new GLBalanceService(glparam, paramModel);
				dataSet = glBalanceService.execute();
			} else {
				GLDataService glService = new GLDataService(glparam, paramModel);
				dataSet = glService.execute();
			}
		} else {
			// 业务应用配置了总账查询服务，则调用总账数据接口获取余额
			RptGlDataQueryService glService = new RptGlDataQueryService(bizAppRefGlConfig, glparam);
			dataSet = glService.execute();
		}
		return dataSet;
	}

}
