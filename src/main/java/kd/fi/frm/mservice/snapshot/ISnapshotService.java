/*
 * Business-period snapshot service: save after a passing reconciliation, enable at business period
 * close, disable at anti-close, look up what a reconciliation should read.
 */
package kd.fi.frm.mservice.snapshot;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ISnapshotService {
    void saveSnapshot(BizPeriodSnapshot snapshot, String remark);

    BizPeriodSnapshot getSnapshotById(Long snapshotId);

    /** Latest not-yet-enabled, not-disabled snapshot per plan entry of plan/org/period sharing a business org. */
    Set<Long> querySnapshotIdToEnableByBizOrgIds(long planId, Long orgId, long periodId, Set<Long> bizOrgIds);

    void enableSnapshotByIds(List<Long> snapshotIds);

    /** Enabled snapshots of the app and period whose org or business orgs contain orgId. */
    List<Long> querySnapshotIdToDisable(long orgId, String appId, long periodId);

    void disableSnapshotById(List<Long> snapshotIds, DisableReasonEnum reason);

    /** plan entry id -> enabled snapshot id holding the balances that open periodId. */
    Map<Long, Long> querySnapshotIdMapByPlan(Long orgId, Set<Long> bizOrgIds, Long periodId, Long planId);
}
