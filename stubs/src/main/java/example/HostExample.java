/* Stand-in for the host platform: the platform's part of a start, calling the module's services by interface name. */
package example;

import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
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

public class HostExample {
    public static void main(String[] args) {
        DB.getConnection();
        DB.runScript("example_data.sql");
        ReconciliationService service = FrmServiceFactory.getService(ReconciliationService.class);
        String request = "{\"orgId\":100,\"appNumber\":\"ar\",\"periodId\":202612,\"init\":%s}";
        for (boolean init : new boolean[] {true, false}) {
            try {
                System.out.println("execute init=" + init + ": " + service.execute(String.format(request, init)));
            } catch (RuntimeException e) {
                System.out.println("execute init=" + init + " failed: " + e.getMessage());
            }
        }
        try {
            System.out.println("queryTask: " + FrmServiceFactory.getService(IReconTaskQueryService.class).queryTask(
                    "{\"bizAppId\":\"ar01\",\"orgId\":100,\"periodId\":202612}"));
        } catch (RuntimeException e) {
            System.out.println("queryTask failed: " + e.getMessage());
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
}
