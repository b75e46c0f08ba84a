/*
 * Entry-level reconciliation run: after prepare, caches the period's ledger voucher entries, matches
 * the business groups against them (the CAS groups after the others), stops when a task has marked
 * the run failed, turns the vouchers nothing matched, retrieved downstream or of the other direction
 * into voucher-only rows, drops the hand rows that can still be linked and finishes the task.
 */
package kd.fi.frm.mservice.impl.detail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
		Map<String, List<BizDataParam>> casGroup = getCasBizDataParam(group);
		innerExecute(group, taskInfo);
		innerExecute(casGroup, taskInfo);
		// a failed task has recorded its error on the task, which stays as it is
		if (TaskDao.isTaskOver(taskInfo)) {
			return;
		}
		List<QFilter> unmatched = new ArrayList<>(comDapFilters);
		Set<Long> excluded = new HashSet<>(allRelateVchIds);
		excluded.addAll(reverseRelationVchIds);
		if (!excluded.isEmpty()) {
			unmatched.add(new QFilter("id", "not in", excluded));
		}
		if (handVchDcFilter != null) {
			unmatched.add(handVchDcFilter);
		}
		param.setVchCacheDataSetId(cacheVouchers(unmatched));
		dealOnlyHandVch(param.getVchCacheDataSetId());
		relation(String.valueOf(taskInfo.getId()), paramModel.getPlanDetailId());
		TaskDao.finishTask(taskInfo.getId(), taskInfo.getCode());
	}

	private String cacheVouchers(List<QFilter> filters) {
		DataSet vchDataSet = QueryServiceHelper.queryDataSet("frm-detail", "gl_voucher",
				selector + ",id rptvchid,billno rptvchno", filters.toArray(new QFilter[0]), null);
		if (isVchIdStr) {
			for (Row row : vchDataSet.copy()) {
				vchIndexMap.put(row.getString("rptvchid"), row.getLong("id"));
			}
		}
		return vchDataSet.cache(new CacheHint()).getCacheId();
	}
}
