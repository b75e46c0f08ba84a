/*
 * ISnapshotService over ISnapshotDAO (resolved through FrmServiceFactory). Lifecycle: saved
 * disabled after a passing API reconciliation; enabled when the business period closes (the newest
 * per plan entry wins, older enabled ones become REPLACED); disabled on anti-close. A reconciliation
 * of period P reads the enabled snapshot of the closest earlier period (by bd_period end date when
 * that table is available, otherwise by creation time).
 */
package kd.fi.frm.mservice.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.mservice.FrmServiceFactory;

public class SnapshotServiceImpl implements ISnapshotService {

    private ISnapshotDAO dao() {
        return FrmServiceFactory.getService(ISnapshotDAO.class);
    }

    @Override
    public void saveSnapshot(BizPeriodSnapshot snapshot, String remark) {
        snapshot.setEnable(false);
        dao().insert(snapshot, remark);
    }

    @Override
    public BizPeriodSnapshot getSnapshotById(Long snapshotId) {
        return snapshotId == null ? null : dao().load(snapshotId);
    }

    /**
     * Collects the snapshots that should be enabled for a plan and period, using only headers that
     * are not disabled and, when orgId is given, that belong to that org. Headers that share no
     * business org with bizOrgIds are skipped. For each plan entry only the first remaining header
     * counts, and its id is returned only when that header is not already enabled. So if entry E
     * yields an enabled h1 and then a disabled h2, E returns nothing.
     */
    @Override
    public Set<Long> querySnapshotIdToEnableByBizOrgIds(long planId, Long orgId, long periodId, Set<Long> bizOrgIds) {
        Map<String, Object> cond = new LinkedHashMap<>();
        cond.put("plan", planId);
        cond.put("period", periodId);
        cond.put("disabled", "0");
        if (orgId != null) {
            cond.put("org", orgId);
        }
        // entries records each plan entry already claimed. ids is a TreeSet, so the result comes
        // back in ascending order with no duplicates.
        Set<Long> entries = new HashSet<>();
        Set<Long> ids = new TreeSet<>();
        for (Map<String, Object> h : dao().queryHeaders(cond)) {
            // This filter runs before the entry is claimed, so a header for other business orgs
            // never blocks a later matching header of the same entry.
            if (!sharesBizOrg(h, bizOrgIds)) {
                continue;
            }
            // rows come newest first: the first one per plan entry is the one to enable
            if (entries.add(TaskDao.lng(h.get("planentry"))) && !"1".equals(String.valueOf(h.get("enable")))) {
                ids.add(TaskDao.lng(h.get("id")));
            }
        }
        return ids;
    }

    /**
     * A null or empty list does nothing. A requested id that does not load is left out of the
     * replacement search, but it is still passed to the final enable.
     */
    @Override
    public void enableSnapshotByIds(List<Long> snapshotIds) {
        if (snapshotIds == null || snapshotIds.isEmpty()) {
            return;
        }
        List<Long> replaced = new ArrayList<>();
        for (Long id : snapshotIds) {
            BizPeriodSnapshot s = dao().load(id);
            if (s == null) {
                continue;
            }
            Map<String, Object> cond = new LinkedHashMap<>();
            cond.put("planentry", s.getPlanEntryId());
            cond.put("period", s.getPeriodId());
            cond.put("org", s.getOrgId());
            cond.put("enable", "1");
            // This finds the enabled headers with the same plan entry, period and org. Only those
            // whose stored business-org set equals the snapshot's set exactly are marked replaced,
            // so a set that overlaps but differs stays enabled. Ids in the request itself are
            // excluded so they are not disabled while being enabled.
            for (Map<String, Object> h : dao().queryHeaders(cond)) {
                Long other = TaskDao.lng(h.get("id"));
                if (!snapshotIds.contains(other) && SnapshotDAO.splitIds((String) h.get("bizorgids")).equals(s.getBizOrgIds())) {
                    replaced.add(other);
                }
            }
        }
        // The older snapshots are disabled with REPLACED before the requested ones are switched
        // on.
        if (!replaced.isEmpty()) {
            dao().updateStatus(replaced, false, DisableReasonEnum.REPLACED);
        }
        dao().updateStatus(snapshotIds, true, null);
    }

    /**
     * Returns every enabled header of the app and period that belongs to orgId directly or lists
     * orgId among its business orgs.
     */
    @Override
    public List<Long> querySnapshotIdToDisable(long orgId, String appId, long periodId) {
        Map<String, Object> cond = new LinkedHashMap<>();
        cond.put("appid", appId);
        cond.put("period", periodId);
        cond.put("enable", "1");
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> h : dao().queryHeaders(cond)) {
            Long org = TaskDao.lng(h.get("org"));
            // The null check comes first because org == orgId unboxes org to a long and would
            // throw on null.
            if ((org != null && org == orgId) || SnapshotDAO.splitIds((String) h.get("bizorgids")).contains(orgId)) {
                ids.add(TaskDao.lng(h.get("id")));
            }
        }
        return ids;
    }

    /**
     * A null or empty list is a no-op, so the DAO is never called with nothing to update.
     */
    @Override
    public void disableSnapshotById(List<Long> snapshotIds, DisableReasonEnum reason) {
        if (snapshotIds != null && !snapshotIds.isEmpty()) {
            dao().updateStatus(snapshotIds, false, reason);
        }
    }

    /**
     * Maps each plan entry to one enabled snapshot id of the plan from a period other than
     * periodId. When both end dates are known, only periods ending strictly before the requested
     * one compete, and the latest end wins. Otherwise the first header seen for the entry is kept.
     * Both branches write into result, so a later date-based pick can overwrite a fallback pick,
     * but putIfAbsent never overwrites.
     */
    @Override
    public Map<Long, Long> querySnapshotIdMapByPlan(Long orgId, Set<Long> bizOrgIds, Long periodId, Long planId) {
        Map<String, Object> cond = new LinkedHashMap<>();
        cond.put("plan", planId);
        cond.put("enable", "1");
        if (orgId != null) {
            cond.put("org", orgId);
        }
        Date currentEnd = periodEnd(periodId);
        Map<Long, Long> result = new HashMap<>();
        Map<Long, Date> chosenEnd = new HashMap<>();
        for (Map<String, Object> h : dao().queryHeaders(cond)) {
            Long period = TaskDao.lng(h.get("period"));
            if (period == null || period.equals(periodId) || !sharesBizOrg(h, bizOrgIds)) {
                continue;
            }
            Long entry = TaskDao.lng(h.get("planentry"));
            Date end = periodEnd(period);
            if (currentEnd != null && end != null) {
                // closest earlier period wins
                if (!end.before(currentEnd)) {
                    continue;
                }
                Date best = chosenEnd.get(entry);
                if (best == null || end.after(best)) {
                    chosenEnd.put(entry, end);
                    result.put(entry, TaskDao.lng(h.get("id")));
                }
            } else {
                // no period calendar: headers come newest first
                result.putIfAbsent(entry, TaskDao.lng(h.get("id")));
            }
        }
        return result;
    }

    /**
     * An empty or null filter matches every header. A header with no stored business orgs also
     * matches any filter. Otherwise a single shared id is enough.
     */
    private static boolean sharesBizOrg(Map<String, Object> header, Set<Long> bizOrgIds) {
        if (bizOrgIds == null || bizOrgIds.isEmpty()) {
            return true;
        }
        Set<Long> stored = SnapshotDAO.splitIds((String) header.get("bizorgids"));
        return stored.isEmpty() || !Collections.disjoint(stored, bizOrgIds);
    }

    /**
     * Returns null when the id is null, when bd_period has no enddate column, or when no row
     * exists. Callers then fall back to header order. The column check and the query run on every
     * call, once per header.
     */
    private static Date periodEnd(Long periodId) {
        if (periodId == null || !DB.columns("bd_period").contains("enddate")) {
            return null;
        }
        List<Map<String, Object>> rows = DB.query("select enddate from bd_period where id = ?", java.util.Arrays.asList(periodId));
        return rows.isEmpty() ? null : (Date) rows.get(0).get("enddate");
    }
}
