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
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.api.ReconciliationService;

class SnapshotApiTest {

    private static List<Map<String, Object>> snapshots() {
        return DB.query("select planentry, enable, disablereason from frm_bizperiodsnapshot order by planentry", List.of());
    }

    @Test
    void passingRunSavesSnapshotsThatTheCloseEnablesAndTheAntiCloseDisables() {
        DB.runScript("example_data.sql");
        DB.execute("delete from frm_bizperiodsnapshot", List.of());
        ReconciliationService service = FrmServiceFactory.getService(ReconciliationService.class);
        service.execute("{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":true}");
        assertEquals(3, snapshots().size());
        Map<String, Object> param = new HashMap<>();
        param.put("bizOrgId", List.of(100L));
        param.put("appId", "ar01");
        param.put("periodId", List.of(202612L));
        // without the business book the enable call refuses
        assertEquals(Map.of("success", false, "message", "参数错误。"), service.enableSnapShot(param));
        param.put("bizBookId", List.of(700L));
        assertEquals(true, service.enableSnapShot(param).get("success"));
        snapshots().forEach(s -> assertEquals("1", s.get("enable")));
        assertEquals(true, service.disableSnapShot(param).get("success"));
        snapshots().forEach(s -> assertEquals("ANTICLOSEPERIOD", s.get("disablereason")));
        assertEquals(false, service.disableSnapShot(Map.of("appId", "ar01")).get("success"));
        param.put("bizOrgId", List.of("x300"));
        assertEquals(false, service.enableSnapShot(param).get("success"));
    }

    private static DynamicObject plan(String filter, String balanceDc, long... amountTypes) {
        DynamicObject plan = new DynamicObject();
        DynamicObject entry = plan.getDynamicObjectCollection("modularentryentity").addNew();
        entry.set("id", 301L);
        entry.set("balancedc1", balanceDc);
        entry.set("assistfilterinfo_tag", filter);
        for (long type : amountTypes) {
            entry.getDynamicObjectCollection("amounttype").addNew().set("fbasedataid_id", type);
        }
        return plan;
    }

    private static Set<Long> invalidated(DynamicObject saved, DynamicObject changed) {
        Map<Long, Set<Long>> amountTypes = new HashMap<>();
        Map<Long, String> filters = new HashMap<>();
        Map<Long, String> balanceDcs = new HashMap<>();
        Set<Long> invalid = new HashSet<>();
        ReconConfigCheckHelper.collectFirstEntryKeyInfo(saved, amountTypes, filters, balanceDcs, Set.of(301L));
        ReconConfigCheckHelper.compareAndCollectFirstEntryInvalidatePlanDetailIds(changed, amountTypes, filters,
                balanceDcs, invalid, Set.of(301L));
        return invalid;
    }

    @Test
    void changedAmountTypeFilterOrDirectionInvalidatesTheEntry() {
        DynamicObject saved = plan("customer=801", "1", 1L, 2L);
        assertEquals(Set.of(), invalidated(saved, plan("customer=801", "1", 2L, 1L)));
        assertEquals(Set.of(301L), invalidated(saved, plan("customer=801", "1", 1L)));
        assertEquals(Set.of(301L), invalidated(saved, plan("customer=802", "1", 1L, 2L)));
        assertEquals(Set.of(301L), invalidated(saved, plan("customer=801", "-1", 1L, 2L)));
    }
}
