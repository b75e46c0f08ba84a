/*
 * Tests the summary API of the reconciliation service. Capture is registered as an
 * ISummaryDataHandler and pushes every parameter map it receives into a static blocking queue.
 * Each test that expects a result calls getSummaryData, then polls the queue for up to 60 seconds
 * and reads the task id, message and data set it was handed. The first test also checks that
 * running summary tasks of another org do not count against this org's limit. The last test checks
 * that a request without a book type is refused.
 */
package kd.fi.frm.mservice.api.summary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.api.ReconciliationService;
import kd.sdk.fi.frm.extpoint.summary.ISummaryDataHandler;

class SummaryApiTest {
    /** Registered in the tests' META-INF/services: keeps what each finished summary task hands on. */
    public static class Capture implements ISummaryDataHandler {
        /**
         * This static queue is shared by every test in the class. Each test that expects a handler
         * call takes exactly one entry from it.
         */
        static final BlockingQueue<Map<String, Object>> RESULTS = new LinkedBlockingQueue<>();

        @Override
        public void handleSummaryData(Map<String, Object> param) {
            RESULTS.add(param);
        }
    }

    /**
     * A new mutable map is built on each call, so tests can add or remove keys without affecting
     * each other.
     */
    private static Map<String, Object> request() {
        Map<String, Object> param = new HashMap<>();
        param.put("appId", "ar01");
        param.put("orgId", 100L);
        param.put("bookTypeId", 7L);
        param.put("periodId", 202612L);
        return param;
    }

    @Test
    void finishedTaskHandsOnOneRowPerAssistValueAndTheAccountTotal() throws InterruptedException {
        DB.runScript("example_data.sql");
        // the running summary tasks of another org do not count against this org's limit
        for (long id = -3; id < 0; id++) {
            DB.execute("insert into frm_task (id, org, reconresulttype, taskstatus) values (?, 999, '5', '1')", List.of(id));
        }
        Map<String, Object> answer = FrmServiceFactory.getService(ReconciliationService.class).getSummaryData(request());
        // The rows are removed straight after the call, before any assertion can fail and leave
        // them behind.
        DB.execute("delete from frm_task where id < 0", List.of());
        assertEquals(true, answer.get("success"));
        Map<String, Object> result = Capture.RESULTS.poll(60, TimeUnit.SECONDS);
        // The id returned in the answer's data is the same task id the handler later reports.
        assertEquals(answer.get("data"), result.get("taskId"));
        assertEquals("对账不通过", result.get("message"));
        List<String> rows = new ArrayList<>();
        // each handler has its own map and data set, which no other handler reads
        for (Row row : (DataSet) result.get("data")) {
            rows.add(row.getString("status") + " " + row.getString("account") + " " + row.getString("assit_app") + " "
                    + row.getBigDecimal("creditamount_diff").intValue() + " " + row.getBigDecimal("closingbalance_diff").intValue());
        }
        // Rows are sorted so the check does not depend on output order. For each customer there is
        // one row per account value, [5001] and []. Customer one shows a credit diff of -80 and a
        // closing diff of 80, and Customer two the opposite. The single status "1" row has an
        // empty assist value and zero diffs.
        rows.sort(null);
        assertEquals(List.of("0 [5001] bd_customer:Customer one -80 80", "0 [5001] bd_customer:Customer two 80 -80",
                "0 [] bd_customer:Customer one -80 80", "0 [] bd_customer:Customer two 80 -80", "1 [5001]  0 0"), rows);
    }

    @Test
    void accountNumbersNamingNoAccountLeaveNoRows() throws InterruptedException {
        DB.runScript("example_data.sql");
        Map<String, Object> param = request();
        param.put("accountNumbers", List.of("NO-SUCH"));
        FrmServiceFactory.getService(ReconciliationService.class).getSummaryData(param);
        DataSet data = (DataSet) Capture.RESULTS.poll(60, TimeUnit.SECONDS).get("data");
        // A null data set and an empty one both pass. The check iterates a copy rather than the
        // handed data set.
        assertEquals(false, data != null && data.copy().iterator().hasNext());
    }

    @Test
    void requestWithoutBookTypeIsRefused() {
        Map<String, Object> param = request();
        param.remove("bookTypeId");
        Map<String, Object> answer = FrmServiceFactory.getService(ReconciliationService.class).getSummaryData(param);
        assertEquals(false, answer.get("success"));
        // Code "2" is the refusal answer. This test does not poll the queue.
        assertEquals("2", answer.get("code"));
    }
}
