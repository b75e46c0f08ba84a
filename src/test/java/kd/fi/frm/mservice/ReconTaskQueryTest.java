/*
 * Checks what the task query reports for an app, org 100 and period 202612 after API
 * reconciliations on the example data. The example data is loaded once and the query service is
 * looked up once for all tests. One test runs an init reconciliation and then a failing one, and
 * reads the status, error message and bill filters of the latest task after each run. The other
 * tests check the refusal messages for bad input and the table that maps task status and result to
 * an execute status.
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.fi.frm.mservice.api.IReconTaskQueryService;
import kd.fi.frm.mservice.api.ReconciliationService;

/** The task query of the platform after an API reconciliation on the example data. */
class ReconTaskQueryTest {
    private static IReconTaskQueryService query;

    @BeforeAll
    static void load() {
        DB.runScript("example_data.sql");
        query = FrmServiceFactory.getService(IReconTaskQueryService.class);
    }

    private static JSONObject ask(String appId) {
        // periodId is sent as a JSON string here, while the reconciliation request below sends it
        // as a number.
        return JSON.parseObject(query.queryTask("{\"bizAppId\":\"" + appId + "\",\"orgId\":100,\"periodId\":\"202612\"}"));
    }

    @Test
    void latestApiTaskGivesItsStatus() {
        // This is queried before this test runs any reconciliation.
        assertEquals("N", ask("ar02").getString("executeStatus"));
        String request = "{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":%s}";
        ReconciliationService service = FrmServiceFactory.getService(ReconciliationService.class);
        service.execute(String.format(request, true));
        assertEquals("S", ask("ar01").getString("executeStatus"));
        // The failing run has to come after the passing one, because the following assertions read
        // the latest task, which is now the failed run.
        assertThrows(KDBizException.class, () -> service.execute(String.format(request, false)));
        JSONObject failed = ask("ar01");
        assertEquals("P", failed.getString("executeStatus"));
        assertEquals("对账不通过", failed.getString("errMsg"));
        assertEquals(1, failed.getJSONArray("billFilters").size());
    }

    @Test
    void badRequestsAreRefused() {
        assertEquals("入参不能为空", assertThrows(KDBizException.class, () -> query.queryTask(" ")).getMessage());
        assertEquals("入参格式错误，无法解析为有效JSON",
                assertThrows(KDBizException.class, () -> query.queryTask("{orgId")).getMessage());
        assertEquals("必填字段缺失：bizAppId",
                assertThrows(KDBizException.class, () -> query.queryTask("{\"orgId\":100,\"periodId\":1}")).getMessage());
        // An unknown org is refused, but no message is checked for it.
        assertThrows(KDBizException.class, () -> query.queryTask("{\"bizAppId\":\"ar01\",\"orgId\":999,\"periodId\":1}"));
    }

    @Test
    void taskStatusBeforeResultThenResultDecides() {
        // The first argument is the task status and the second is the result. Task status "0"
        // gives N and "1" gives P. With task status "2" the result decides: "1" gives S, "2" gives
        // P and null gives E. Task status "3" gives E.
        assertEquals("N", ExecuteStatusMapper.mapStatus("0", "1"));
        assertEquals("P", ExecuteStatusMapper.mapStatus("1", "1"));
        assertEquals("S", ExecuteStatusMapper.mapStatus("2", "1"));
        assertEquals("P", ExecuteStatusMapper.mapStatus("2", "2"));
        assertEquals("E", ExecuteStatusMapper.mapStatus("2", null));
        assertEquals("E", ExecuteStatusMapper.mapStatus("3", "10"));
    }
}
