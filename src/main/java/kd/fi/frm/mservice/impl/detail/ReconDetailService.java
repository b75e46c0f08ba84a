/*
 * Entry-level reconciliation run: after prepare, caches the period's ledger voucher entries, matches
 * the non-CAS business groups against them, turns the vouchers nothing matched into voucher-only
 * rows, drops the hand rows that can still be linked and finishes the task.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;

public class ReconDetailService extends AbstractDetailService {

	public ReconDetailService(RelationDataParam3 param, ReconciliationParamModel paramModel) {
		super(param, paramModel);
	}

	@Override
	public void execute() {
		super.execute();
		if (!prepared) {
			return;
		}
		TaskInfo taskInfo = paramModel.getTaskInfo();
		param.setVchCacheDataSetId(cacheVouchers(comDapFilters));
		// CAS groups are matched by their own relation path, not against these vouchers.
		Map<String, List<BizDataParam>> casGroup = getCasBizDataParam(group);
		logger.info("cas groups left out: " + casGroup.keySet());
		innerExecute(group, taskInfo);
		List<QFilter> unmatched = new ArrayList<>(comDapFilters);
		if (!allRelateVchIds.isEmpty()) {
			unmatched.add(new QFilter("id", "not in", allRelateVchIds));
		}
		dealOnlyHandVch(cacheVouchers(unmatched));
		relation(String.valueOf(taskInfo.getId()), paramModel.getPlanDetailId());
		TaskDao.finishTask(taskInfo.getId(), taskInfo.getCode());
	}

	private String cacheVouchers(List<QFilter> filters) {
		DataSet vchDataSet = QueryServiceHelper.queryDataSet("frm-detail", "gl_voucher",
				selector + ",id rptvchid,billno rptvchno", filters.toArray(new QFilter[0]), null);
		return vchDataSet.cache(new CacheHint()).getCacheId();
	}
}
