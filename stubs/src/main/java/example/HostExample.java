/* Stand-in for the host platform: the platform's part of a start, calling the module's services by interface name. */
package example;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.trace.Tracer;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.common.enums.DetailTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.task.TaskDao;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.mservice.FrmServiceFactory;
import kd.fi.frm.mservice.api.IReconTaskQueryService;
import kd.fi.frm.mservice.api.ReconciliationService;
import kd.fi.frm.mservice.gldata.DetailDataFormat;
import kd.fi.frm.mservice.impl.detail.ReconDetailService;
import kd.sdk.fi.frm.extpoint.summary.ISummaryDataHandler;

public class HostExample {
    public static void main(String[] args) {
        DB.getConnection();
        DB.runScript("example_data.sql");
        ReconciliationService service = FrmServiceFactory.getService(ReconciliationService.class);
        String request = "{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":%s}";
        for (boolean init : new boolean[] {true, false}) {
            execute(service, "execute init=" + init, String.format(request, init));
        }
        execute(service, "execute over MQ", String.format(request, false).replace("}", ",\"enableRuleMq\":true}"));
        // the module's parameter switches the ledger side from the balances to the audited vouchers
        DB.execute("insert into frm_sysparam (id, number, org, value) values (2, 'frm_query_gl_balance_by_service', 0, 'false')", List.of());
        execute(service, "execute from vouchers", String.format(request, false));
        DB.execute("delete from frm_sysparam where id = 2", List.of());
        // the app refers to a GL config whose report plug-in answers for the ledger side
        DB.execute("insert into frm_rpt_app (id, appid, originsys, enable, isgl, refglapp) values"
                + " (1, 'ar01', 100000, TRUE, FALSE, 2), (2, 'gl01', 100000, TRUE, TRUE, 100000)", List.of());
        DB.execute("insert into frm_rpt_app_pluginentry (id, parentid, seq, applytype, pluginclass, pluginmethod, resulttype)"
                + " values (21, 2, 1, '1', 'example.GlReportPlugin', 'query', 'ARRAY')", List.of());
        execute(service, "execute from the GL report plug-in", String.format(request, false));
        DB.execute("delete from frm_rpt_app_pluginentry", List.of());
        DB.execute("delete from frm_rpt_app", List.of());
        System.out.println("task entries: " + DB.query("select parentid,planentryid,reconresult from frm_task_entryentity", List.of()));
        try {
            System.out.println("queryTask: " + FrmServiceFactory.getService(IReconTaskQueryService.class).queryTask(
                    "{\"bizAppId\":\"ar01\",\"orgId\":100,\"periodId\":202612}"));
        } catch (RuntimeException e) {
            System.out.println("queryTask failed: " + e.getMessage());
        }
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("bizOrgId", List.of(100L));
        snapshot.put("bizBookId", List.of(700L));
        snapshot.put("appId", "ar01");
        snapshot.put("periodId", List.of(202612L));
        System.out.println("enableSnapShot: " + service.enableSnapShot(snapshot));
        System.out.println("snapshots: " + DB.query("select id, planentry, enable from frm_bizperiodsnapshot", List.of()));
        // the next period's start balances come from the enabled snapshots (see the log)
        execute(service, "execute 202701", String.format(request, false).replace("202612", "202701"));
        System.out.println("disableSnapShot: " + service.disableSnapShot(snapshot));
        System.out.println("snapshots: " + DB.query("select id, planentry, enable from frm_bizperiodsnapshot", List.of()));
        Map<String, Object> summary = new HashMap<>();
        summary.put("appId", "ar01");
        summary.put("orgId", 100L);
        summary.put("bookTypeId", 7L);
        summary.put("periodId", 202612L);
        System.out.println("getSummaryData: " + service.getSummaryData(summary));
        try {
            SummaryPrinter.DONE.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String taskId = runDetail(202701L);
        for (DetailDataTypeEnum type : DetailDataTypeEnum.values()) {
            DetailDataFormat.getRowByType(taskId, type).forEach(r -> System.out.println("detail " + type + ": " + r));
        }
        for (Row row : DetailDataFormat.getExportDataSet(false, taskId, "detail", 201L, detailModel(), true)) {
            System.out.println("export: " + row);
        }
        System.exit(0);
    }

    /** Starts the request's trace span and prints what the API answers, or the message it refuses with. */
    private static void execute(ReconciliationService service, String label, String request) {
        Tracer.startSpan();
        try {
            System.out.println(label + ": " + service.execute(request));
        } catch (RuntimeException e) {
            System.out.println(label + " failed: " + e.getMessage());
        }
    }

    /** The platform's detail view: a new task, then the detail run of plan detail 301 with export rows. */
    public static String runDetail(long periodId) {
        long taskId = DB.genGlobalLongId();
        DB.execute("insert into frm_task (id, org, period, bizapp, booktype, batchno, taskstatus) values (?, ?, ?, ?, ?, ?, ?)",
                List.of(taskId, 100L, periodId, "ar01", 7L, "detail", "1"));
        TaskInfo taskInfo = TaskDao.getTaskInfo(taskId);
        AppCacheHelper.putTaskCache("detail", String.valueOf(taskId), SerializationUtils.serializeToBase64(taskInfo));
        ReconciliationParamModel paramModel = detailModel();
        paramModel.setTaskInfo(taskInfo);
        RelationDataParam3 param = new RelationDataParam3();
        param.setId(301L);
        param.setAppId("ar01");
        param.setAcctOrgID(100L);
        param.setAcctBookTypeID(7L);
        param.setAccountTableId(5L);
        param.setPeriodid(periodId);
        param.setAccountIds(Set.of(5001L));
        param.setExport(true);
        new ReconDetailService(param, paramModel).execute();
        return String.valueOf(taskId);
    }

    public static ReconciliationParamModel detailModel() {
        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        paramModel.getAppIds().add("ar01");
        paramModel.getOrgIds().add(100L);
        paramModel.setCurrency(1L);
        paramModel.setBookTypeId(7L);
        paramModel.setPlanDetailId(301L);
        paramModel.setDetailTypeEnum(DetailTypeEnum.STATUS);
        return paramModel;
    }

    /** The host's summary extension (META-INF/services): prints what a finished summary task hands on. */
    public static class SummaryPrinter implements ISummaryDataHandler {
        static final CountDownLatch DONE = new CountDownLatch(1);

        @Override
        public void handleSummaryData(Map<String, Object> param) {
            System.out.println("summary task " + param.get("taskId") + ": " + param.get("code") + " " + param.get("message"));
            DataSet data = (DataSet) param.get("data");
            if (data != null) {
                for (Row row : data) {
                    System.out.println("  " + row);
                }
            }
            DONE.countDown();
        }
    }
}
