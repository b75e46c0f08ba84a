/*
 * Storage of business-period snapshots (tables frm_bizperiodsnapshot and frm_bizperiodsnapshot_row).
 */
package kd.fi.frm.mservice.snapshot;

import java.util.List;
import java.util.Map;

public interface ISnapshotDAO {
    /** Inserts header and rows; assigns and returns the id. */
    long insert(BizPeriodSnapshot snapshot, String remark);

    /** Header and rows, or null when the id is unknown. */
    BizPeriodSnapshot load(long id);

    /** Header rows (lower-case column keys) matching "col = ?" conditions, newest first. */
    List<Map<String, Object>> queryHeaders(Map<String, Object> equalsConditions);

    void updateStatus(List<Long> ids, boolean enable, DisableReasonEnum reason);
}
