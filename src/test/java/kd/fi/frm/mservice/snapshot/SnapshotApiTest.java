/*
 * Tests, against the example database, the reconciliation service's snapshot enable and disable
 * calls, and the helper that decides which stored plan details a plan edit invalidates. Each test
 * first runs example_data.sql, so no test depends on another's leftovers. The third test also
 * reruns the script at the end because it changes ledger balances. Snapshot state is checked
 * straight in frm_bizperiodsnapshot through snapshots(). Plan edits are made on the first
 * modularentryentity row of scheme 201 and then passed through the two helper calls, collect first
 * and compare second.
 */
package kd.fi.frm.mservice.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.api.ReconciliationService;

class SnapshotApiTest {

    /**
     * Rereads every snapshot row in plan-entry order, so each check sees what the latest enable or
     * disable call wrote.
     */
    private static List<Map<String, Object>> snapshots() {
        return DB.query("select planentry, enable, disablereason from frm_bizperiodsnapshot order by planentry", List.of());
    }

    @Test
    void passingRunSavesSnapshotsThatTheCloseEnablesAndTheAntiCloseDisables() {
        DB.runScript("example_data.sql");
        // Clears snapshots from earlier runs, so the count of three below counts only what this
        // init run saves.
        DB.execute("delete from frm_bizperiodsnapshot", List.of());
        ReconciliationService service = FrmServiceFactory.getService(ReconciliationService.class);
        service.execute("{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":true}");
        assertEquals(3, snapshots().size());
        Map<String, Object> param = new HashMap<>();
        param.put("bizOrgId", List.of(100L));
        param.put("appId", "ar01");
        // Org, book and period go in as lists of longs, and the app goes in by its id ar01 rather
        // than by the app number used in the execute request.
        param.put("periodId", List.of(202612L));
        // without the business book the enable call refuses
        assertEquals(Map.of("success", false, "message", "参数错误。"), service.enableSnapShot(param));
        param.put("bizBookId", List.of(700L));
        assertEquals(true, service.enableSnapShot(param).get("success"));
        // Enable sets enable to the string "1" on every snapshot, and the disable call below
        // stamps each one with the anti-close reason.
        snapshots().forEach(s -> assertEquals("1", s.get("enable")));
        assertEquals(true, service.disableSnapShot(param).get("success"));
        snapshots().forEach(s -> assertEquals("ANTICLOSEPERIOD", s.get("disablereason")));
        // A disable call that gives only the app id is refused.
        assertEquals(false, service.disableSnapShot(Map.of("appId", "ar01")).get("success"));
        // A non-numeric org id makes enable refuse, even with the book id now present.
        param.put("bizOrgId", List.of("x300"));
        assertEquals(false, service.enableSnapShot(param).get("success"));
    }

    private static DynamicObject storedPlan() {
        return BusinessDataServiceHelper.loadSingleFromCache(201L, "frm_reconciliation_scheme");
    }

    /**
     * Runs the helper pair for plan detail 301. Collect fills the three maps from the stored plan,
     * and compare then checks the changed plan against those maps and adds each detail id whose
     * first entry differs, so collect has to run first.
     */
    private static Set<Long> invalidated(DynamicObject changed) {
        Map<Long, Set<Long>> amountTypes = new HashMap<>();
        Map<Long, String> filters = new HashMap<>();
        Map<Long, String> balanceDcs = new HashMap<>();
        Set<Long> invalid = new HashSet<>();
        ReconConfigCheckHelper.collectFirstEntryKeyInfo(storedPlan(), amountTypes, filters, balanceDcs, Set.of(301L));
        ReconConfigCheckHelper.compareAndCollectFirstEntryInvalidatePlanDetailIds(changed, amountTypes, filters,
                balanceDcs, invalid, Set.of(301L));
        return invalid;
    }

    /**
     * Changes one field on the first entry of a freshly loaded plan and returns the plan details
     * that this single change invalidates.
     */
    private static Set<Long> invalidatedAfterSetting(String field, Object value) {
        DynamicObject changed = storedPlan();
        changed.getDynamicObjectCollection("modularentryentity").get(0).set(field, value);
        return invalidated(changed);
    }

    @Test
    void storedPlanDetailsAreFoundByRuleAndInvalidatedOnlyWhenChanged() {
        DB.runScript("example_data.sql");
        // Rule 401 with amount type 1 maps to all three plan details of the example data.
        assertEquals(Set.of(301L, 311L, 321L),
                ReconConfigCheckHelper.getPlanDetailByRuleAndAmountType(Map.of(401L, Set.of(1L))));
        // The stored plan compared with itself invalidates nothing; this is the baseline for the
        // three single-field edits below, each of which invalidates just 301.
        assertEquals(Set.of(), invalidated(storedPlan()));
        assertEquals(Set.of(301L), invalidatedAfterSetting("amounttype", "1"));
        assertEquals(Set.of(301L), invalidatedAfterSetting("assistfilterinfo_tag", "customer=802"));
        assertEquals(Set.of(301L), invalidatedAfterSetting("balancedc1", "-1"));
    }

    @Test
    void snapshotRuleListOfMergedCustomerVersionsHoldsEachRuleOnce() {
        DB.runScript("example_data.sql");
        // Starts with no snapshot rows, so the five rows counted below come from this run alone.
        DB.execute("delete from frm_bizperiodsnapshot_row", List.of());
        // customer 803, a version of 801, has a bill and a receipt; the ledger agrees per customer
        DB.execute("insert into bd_customer values (?, ?, ?, ?)", List.of(803L, 801L, "C01", "Customer one"));
        String billValues = " values (?, ?, 100, 202612, TIMESTAMP '2026-12-07 00:00:00', 1, 803, 5)";
        DB.execute("insert into ar_finarbill" + billValues, List.of(3003L, "AR-003"));
        DB.execute("insert into ar_receivingbill" + billValues, List.of(3102L, "RC-002"));
        DB.execute("update gl_balance set debitlocal = ?, creditlocal = ?, endlocal = ? where id = ?", List.of(105, 5, 100, 1001L));
        DB.execute("update gl_balance set creditlocal = ?, endlocal = ? where id = ?", List.of(80, 170, 1002L));
        try {
            FrmServiceFactory.getService(ReconciliationService.class)
                    .execute("{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":false}");
            List<Map<String, Object>> rows = DB.query("select rules from frm_bizperiodsnapshot_row", List.of());
            assertEquals(5, rows.size());
            for (Map<String, Object> row : rows) {
                // Rules are stored comma-joined; checking the count as well as the set catches a
                // rule listed twice, which the set alone would hide.
                List<String> rules = List.of(row.get("rules").toString().split(","));
                assertEquals(2, rules.size(), rules.toString());
                assertEquals(Set.of("411", "412"), new HashSet<>(rules));
            }
        } finally {
            // The deletes undo only the inserts; the updated gl_balance rows are reset by running
            // the example script again.
            DB.execute("delete from ar_finarbill where id = ?", List.of(3003L));
            DB.execute("delete from ar_receivingbill where id = ?", List.of(3102L));
            DB.execute("delete from bd_customer where id = ?", List.of(803L));
            DB.runScript("example_data.sql");
        }
    }
}
