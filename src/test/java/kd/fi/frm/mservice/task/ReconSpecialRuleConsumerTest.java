/*
 * Tests the reconciliation that runs rule by rule over the message queue, and the consumer of
 * those messages, using the example database. The first test sends a full request with
 * enableRuleMq and reads the result the latest task saved for each plan detail. The second calls
 * the consumer directly with hand-built map messages and checks that each one is acknowledged and
 * how the matching task row ends up. The third hides the consumer configuration from a caller
 * thread so the request waits, then interrupts that thread and checks the answer it gives.
 */
package kd.fi.frm.mservice.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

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
        // The queue run ends in a business exception carrying the failing-reconciliation message.
        KDBizException e = assertThrows(KDBizException.class, () -> service.execute(
                "{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":false,\"enableRuleMq\":true}"));
        assertEquals("对账不通过", e.getMessage());
        Map<Long, String> results = new HashMap<>();
        // The task with the highest id is read as the one this run created. Entries with a null
        // result are left out, so a detail that was never compared is simply absent from the map.
        for (Map<String, Object> row : DB.query("select planentryid, reconresult from frm_task_entryentity where parentid ="
                + " (select max(id) from frm_task) and reconresult is not null", List.of())) {
            results.put(((Number) row.get("planentryid")).longValue(), (String) row.get("reconresult"));
        }
        // a status-only run ends at its first failing detail: the details cut off before their
        // comparison keep no result, and neither assist detail is saved as passed
        assertEquals("1", results.getOrDefault(301L, "1"));
        assertNotEquals("1", results.get(311L));
        assertNotEquals("1", results.get(321L));
        // At least one detail must have stored the result "2".
        assertTrue(results.containsValue("2"));
    }

    @Test
    void messageWithoutParametersIsAckedAndFailsOnlyAnExistingTask() {
        List<String> acked = new ArrayList<>();
        // Records each acknowledged message id. A discard throws, so any discarded message fails
        // the test.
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
        // No task 42 exists yet, and the message must still be acknowledged.
        new ReconSpecialRuleConsumer().onMessage(message, "m1", false, acker);
        assertEquals(List.of("m1"), acked);
        // a running task ends failed with the error result
        DB.execute("insert into frm_task (id, org, batchno, taskstatus) values (42, 100, 'b42', '1')", List.of());
        new ReconSpecialRuleConsumer().onMessage(message, "m2", false, acker);
        assertEquals(List.of("m1", "m2"), acked);
        // Status 3 with result 10 is the failed state expected for the running task once its
        // message lacks parameters.
        assertEquals(Map.of("taskstatus", "3", "reconresult", "10"),
                DB.query("select taskstatus, reconresult from frm_task where id=42", List.of()).get(0));
        // a rule whose custom parameters cannot be read fails its running task too
        DB.execute("insert into frm_task (id, org, batchno, taskstatus) values (43, 100, 'b43', '1')", List.of());
        // Unparseable JSON in the customparam of rule 401 is the failure under test. The finally
        // block sets it back to null even if the consumer throws, so later tests read the rule
        // normally.
        DB.execute("update frm_datarule set customparam='not json' where id=401", List.of());
        message.put("taskId", 43L);
        // These keys complete the message, so this time the failure comes from the custom
        // parameters rather than from missing keys.
        message.put("reconParam", "{}");
        message.put("planDetailModel", "{\"id\":301}");
        message.put("onlyGlData", true);
        try {
            new ReconSpecialRuleConsumer().onMessage(message, "m3", false, acker);
        } finally {
            DB.execute("update frm_datarule set customparam=null where id=401", List.of());
        }
        assertEquals(List.of("m1", "m2", "m3"), acked);
        assertEquals("3", DB.query("select taskstatus from frm_task where id=43", List.of()).get(0).get("taskstatus"));
    }

    /** With no consumer for the queue the task keeps running; an interrupt ends the caller's wait with an error. */
    @Test
    void interruptedCallerStopsWaitingForTheQueue() throws InterruptedException {
        DB.runScript("example_data.sql");
        ReconciliationService service = FrmServiceFactory.getService(ReconciliationService.class);
        AtomicReference<String> answer = new AtomicReference<>();
        // The assertion runs inside the caller thread, where a failure would not reach JUnit. Such
        // a failure still shows, because answer then stays null and the final check fails.
        Thread caller = new Thread(() -> answer.set(assertThrows(KDBizException.class, () -> service.execute(
                "{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":false,\"enableRuleMq\":true}")).getMessage()));
        // Returning null for mq-consumers.properties hides the queue consumers from this thread,
        // so nothing takes its messages.
        caller.setContextClassLoader(new ClassLoader(getClass().getClassLoader()) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return "mq-consumers.properties".equals(name) ? null : super.getResourceAsStream(name);
            }
        });
        // Marked as a daemon so that a caller still stuck after the join cannot keep the JVM
        // alive.
        caller.setDaemon(true);
        caller.start();
        // Polls up to 300 times at 100 ms, about 30 seconds, for the caller to reach a timed wait;
        // if it never does, it is interrupted anyway.
        for (int i = 0; i < 300 && caller.getState() != Thread.State.TIMED_WAITING; i++) {
            Thread.sleep(100);
        }
        caller.interrupt();
        // Waits at most 5 seconds for the interrupted caller to finish.
        caller.join(5000);
        assertFalse(caller.isAlive());
        // The interrupt turns the wait into the timeout message that asks the user to query the
        // result later.
        assertEquals("对账超时，请稍后查询对账结果。", answer.get());
    }
}
