package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.fi.frm.mservice.api.ReconciliationService;

/** The reconciliation API on the example data: plan 201 of org 100, app ar, period 202612. */
class ReconciliationExecuteTest {
    private static final String REQUEST = "{\"orgId\":%s,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":%s}";
    private static ReconciliationService service;

    @BeforeAll
    static void load() {
        DB.runScript("example_data.sql");
        service = FrmServiceFactory.getService(ReconciliationService.class);
    }

    /** Result per plan detail of the latest task. */
    private static Map<Long, String> detailResults() {
        Map<Long, String> results = new HashMap<>();
        for (Map<String, Object> row : DB.query("select planentryid, reconresult from frm_task_entryentity where parentid ="
                + " (select max(id) from frm_task)", List.of())) {
            results.put(((Number) row.get("planentryid")).longValue(), (String) row.get("reconresult"));
        }
        return results;
    }

    @Test
    void periodCloseFailsWhereAssistsDifferAndPassesWhereTotalsAgree() {
        KDBizException e = assertThrows(KDBizException.class, () -> service.execute(String.format(REQUEST, 100, false)));
        assertEquals("对账不通过", e.getMessage());
        // a status-only run ends the task at its first failing detail: one assist detail suffices,
        // and a detail cut off before its comparison keeps no result
        Map<Long, String> results = detailResults();
        assertEquals("1", results.getOrDefault(301L, "1"));
        assertTrue(results.containsValue("2"), results.toString());
        assertFalse("1".equals(results.get(311L)) || "1".equals(results.get(321L)), results.toString());
    }

    @Test
    void initRunComparesOpeningBalancesOnly() {
        String result = service.execute(String.format(REQUEST, 100, true));
        assertTrue(result.contains("\"init\":true"), result);
        assertEquals(Map.of(301L, "1", 311L, "1", 321L, "1"), detailResults());
    }

    @Test
    void badRequestsAreRefused() {
        assertThrows(KDBizException.class, () -> service.execute("null"));
        // an org without a book finishes its task with noBook and answers nothing
        assertNull(service.execute(String.format(REQUEST, 999, false)));
        assertEquals(Map.of("taskstatus", "2", "reconresult", "6"), DB.query("select taskstatus, reconresult from frm_task"
                + " where id = (select max(id) from frm_task)", List.of()).get(0));
    }
}
