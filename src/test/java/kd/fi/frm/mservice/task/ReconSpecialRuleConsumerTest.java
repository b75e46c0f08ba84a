package kd.fi.frm.mservice.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MessageAcker;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.api.ReconciliationService;

class ReconSpecialRuleConsumerTest {

    @Test
    void runOverTheQueueGivesTheSameOutcome() {
        DB.runScript("example_data.sql");
        ReconciliationService service = FrmServiceFactory.getService(ReconciliationService.class);
        KDBizException e = assertThrows(KDBizException.class, () -> service.execute(
                "{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":false,\"enableRuleMq\":true}"));
        assertEquals("对账不通过", e.getMessage());
        Map<Long, String> results = new HashMap<>();
        for (Map<String, Object> row : DB.query("select planentryid, reconresult from frm_task_entryentity where parentid ="
                + " (select max(id) from frm_task) and reconresult is not null", List.of())) {
            results.put(((Number) row.get("planentryid")).longValue(), (String) row.get("reconresult"));
        }
        // a status-only run ends at its first failing detail: the details cut off before their
        // comparison keep no result, and neither assist detail is saved as passed
        assertEquals("1", results.getOrDefault(301L, "1"));
        assertNotEquals("1", results.get(311L));
        assertNotEquals("1", results.get(321L));
        assertTrue(results.containsValue("2"));
    }

    @Test
    void messageWithoutParametersIsAckedAndFailsOnlyAnExistingTask() {
        List<String> acked = new ArrayList<>();
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                acked.add(messageId);
            }

            @Override
            public void discard(String messageId) {
                throw new AssertionError(messageId);
            }
        };
        Map<String, Object> message = new HashMap<>();
        message.put("taskId", 42L);
        message.put("dataRuleId", 401L);
        message.put("bookTypeId", 7L);
        new ReconSpecialRuleConsumer().onMessage(message, "m1", false, acker);
        assertEquals(List.of("m1"), acked);
        // a running task ends failed with the error result
        DB.execute("insert into frm_task (id, org, batchno, taskstatus) values (42, 100, 'b42', '1')", List.of());
        new ReconSpecialRuleConsumer().onMessage(message, "m2", false, acker);
        assertEquals(List.of("m1", "m2"), acked);
        assertEquals(Map.of("taskstatus", "3", "reconresult", "10"),
                DB.query("select taskstatus, reconresult from frm_task where id=42", List.of()).get(0));
    }
}
