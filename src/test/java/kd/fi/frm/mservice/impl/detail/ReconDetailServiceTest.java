/*
 * Tests the detail reconciliation of plan detail 301 on the example data for period 202701. One
 * baseline detail task runs once, and its rows cached by DetailDataTypeEnum, read through
 * DetailDataFormat, are compared as text. Other tests rerun the detail with frm_rpt_app rows and a
 * relation plug-in, or with an edited voucher entry, and compare the result with the expected rows
 * or with the baseline. One test drives BizDataService directly to check the assist-group and
 * assist-value filters on receivable bills.
 */
package kd.fi.frm.mservice.impl.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DB;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.mservice.bizdata.BizDataService;
import kd.fi.frm.mservice.gldata.DetailDataFormat;

/** Detail run of plan detail 301 on the example data of period 202701, and its business query. */
class ReconDetailServiceTest {
    /**
     * The id of the baseline run. The plug-in test compares its own rows against this run.
     */
    private static String taskId;

    @BeforeAll
    static void run() {
        DB.runScript("example_data.sql");
        taskId = HostExample.runDetail(202701L);
    }

    /** billno, vchid, bizamt, glamt and diff of each cached row of the type. */
    private static List<String> rows(String task, DetailDataTypeEnum type) {
        List<String> result = new ArrayList<>();
        for (Row r : DetailDataFormat.getRowByType(task, type)) {
            result.add(r.getString("billno") + "|" + r.getString("vchid") + "|" + r.getBigDecimal("bizamt").intValue()
                    + "|" + r.getBigDecimal("glamt").intValue() + "|" + r.getBigDecimal("diff").intValue());
        }
        return result;
    }

    @Test
    void documentsAndVouchersFallIntoEqualNotEqualBillOnlyAndVoucherOnly() {
        // AR-101 is 120 on both sides. Diff is bizamt minus glamt: voucher 4002 gives 100 - 90 =
        // 10, the receipt gives 30 - 0 = 30 and voucher 4003 gives 0 - 50 = -50.
        assertEquals(List.of("AR-101|4001|120|120|0"), rows(taskId, DetailDataTypeEnum.EQUAL));
        assertEquals(List.of("|4002|100|90|10", "AR-102||0|0|0", "AR-103||0|0|0"), rows(taskId, DetailDataTypeEnum.NOT_EQUAL));
        assertEquals(List.of("RC-101||30|0|30"), rows(taskId, DetailDataTypeEnum.HAND_BILL));
        assertEquals(List.of("|4003|0|50|-50"), rows(taskId, DetailDataTypeEnum.HAND_VCH));
    }

    /** Bill numbers of the period's receivable bills the business query keeps. */
    private static List<String> bills(BizDataParam param, DataSet assistGroup) {
        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        paramModel.setPeriodId(202701L);
        BizDataService service = new BizDataService(param, paramModel);
        // The group filter is registered before execute. A null group is passed when only assist
        // filters apply.
        service.registerFilterByAssistGroup(assistGroup);
        service.execute();
        List<String> bills = new ArrayList<>();
        for (Row r : service.getBizDataSet().copy()) {
            bills.add(r.getString("billno"));
        }
        bills.sort(null);
        return bills;
    }

    @Test
    void businessDocumentsKeepToTheAssistGroupAndTheAssistFilters() {
        BizDataSourceConfig config = new BizDataSourceConfig();
        config.setEntityKey("ar_finarbill");
        config.setType(BizDataTypeEnum.Debit);
        config.setPeriodField("period");
        config.getDimPropMap().put("1.bd_customer", "customer");
        config.getDimPropMap().put("1.bd_currency", "currency");
        BizDataParam param = new BizDataParam();
        param.setSourceConfig(config);
        param.setDataType(DataTypeEnum.Detail);
        // The assist index map and the group's field names both follow the dimension keys mapped
        // in the config.
        param.setAssistIndexMap(Map.of("1.bd_customer", 1, "1.bd_currency", 2));
        // a two-dimension assist group of customer C01 in currency 1
        DataSetBuilder group = Algo.create("test").createDataSetBuilder(new RowMeta(new Field[] {
                new Field("f1_bd_customer_id", DataType.LongType), new Field("f1_bd_currency_id", DataType.LongType)}));
        group.append(new Object[] {801L, 1L});
        // The group of customer 801 in currency 1 keeps AR-101 and AR-103.
        assertEquals(List.of("AR-101", "AR-103"), bills(param, group.build()));
        // A value filter of customer 802 with no group keeps only AR-102.
        param.setBizAssistIdSetMapList(List.of(Map.of("1.bd_customer", Set.of(802L))));
        assertEquals(List.of("AR-102"), bills(param, null));
    }

    @Test
    void exportRowsTakeTheFixedLayoutWithVoucherNames() {
        List<String> export = new ArrayList<>();
        for (Row r : DetailDataFormat.getExportDataSet(false, taskId, "detail", 201L, HostExample.detailModel(), true)) {
            export.add(r.getString("billno") + "|" + r.getString("vchno") + "|" + r.getBigDecimal("bizamt").intValue()
                    + "|" + r.getBigDecimal("glamt").intValue() + "|" + r.getBigDecimal("diff").intValue());
        }
        // The list is not sorted, so the export order is checked as well. Missing bill or voucher
        // numbers print as null through string concatenation.
        assertEquals(List.of("AR-101|Memo V-001|120|120|0", "RC-101|null|30|0|30", "null|Memo V-003|0|50|-50",
                "null|Memo V-002|100|90|10", "AR-102|null|0|0|0", "AR-103|null|0|0|0"), export);
    }

    /** A detail task that fails (its relation plug-in cannot be loaded) leaves its error on the task; nothing follows. */
    @Test
    void failedTaskKeepsItsErrorAndStopsTheRun() {
        // The app row points ar01's relation plug-in at a class that cannot be loaded.
        String failed = runWithRelationPlugin("(1, 'ar01', 100000, FALSE, 100000, null)", "example.Missing");
        Map<String, Object> task = DB.query("select taskstatus, error from frm_task where id=?", List.of(Long.valueOf(failed))).get(0);
        // Task status "3" holds the plug-in error. No one-sided voucher rows are cached for that
        // task.
        assertEquals("3", String.valueOf(task.get("taskstatus")));
        assertTrue(String.valueOf(task.get("error")).contains("invoke plugin failed"));
        assertEquals(List.of(), rows(failed, DetailDataTypeEnum.HAND_VCH));
    }

    /** A detail run with these frm_rpt_app rows and ar01's DAP relation plug-in (entry of app 1); the config is removed after. */
    private static String runWithRelationPlugin(String apps, String pluginClass) {
        // The app rows are spliced into the SQL as given, while the plug-in class is bound as a
        // parameter. The plug-in entry always has id 21 under app 1.
        DB.execute("insert into frm_rpt_app (id, appid, originsys, isgl, refglapp, vchidtype) values " + apps, List.of());
        DB.execute("insert into frm_rpt_app_pluginentry (id, parentid, seq, applytype, pluginclass, resulttype) values (21, 1, 1, '2', ?, 'ARRAY')",
                List.of(pluginClass));
        try {
            return HostExample.runDetail(202701L);
        } finally {
            // Every row of both tables is deleted, not only the ones inserted here.
            DB.execute("delete from frm_rpt_app_pluginentry", List.of());
            DB.execute("delete from frm_rpt_app", List.of());
        }
    }

    /** The app's DAP relation plug-in: the daptracker rows of the org, period and bill type asked. */
    public static class DapRelationPlugin {
        /**
         * Answers the org, period and billType keys of the request with triples of source bill
         * type, voucher id and source bill id from ai_daptracker.
         */
        public static List<Object[]> query(Map<String, Object> param) {
            List<Object[]> rows = new ArrayList<>();
            for (Map<String, Object> r : DB.query("select sourcebilltype, voucherid, sourcebillid from ai_daptracker where org=? and period=? and sourcebilltype=?",
                    List.of(param.get("org"), param.get("period"), param.get("billType")))) {
                rows.add(new Object[] {r.get("sourcebilltype"), r.get("voucherid"), r.get("sourcebillid")});
            }
            return rows;
        }
    }

    /** With text voucher ids (vchidtype 2) the plug-in's relations still reach their cached vouchers. */
    @Test
    void textVoucherIdsFromARelationPluginGiveTheSameRows() {
        // ar01 refers to ledger app 2 through refglapp, and gl01 carries vchidtype '2'.
        String run = runWithRelationPlugin("(1, 'ar01', 100000, FALSE, 2, null), (2, 'gl01', 100000, TRUE, null, '2')",
                DapRelationPlugin.class.getName());
        // Every detail type must match the baseline run exactly.
        for (DetailDataTypeEnum type : DetailDataTypeEnum.values()) {
            assertEquals(rows(taskId, type), rows(run, type));
        }
    }

    /** A credit receipt of 30 and a debit voucher of 30 do not cancel each other: both stay single-sided. */
    @Test
    void equalAmountsInOppositeDirectionsStaySingleSided() {
        // Entry 4031 now debits 30. The voucher 4003 row shows 30 instead of 50, and the receipt
        // stays unmatched. The script is rerun afterwards to restore the entry.
        DB.execute("update gl_voucher_entries set debitlocal=30, debitori=30 where id=4031", List.of());
        try {
            String run = HostExample.runDetail(202701L);
            assertEquals(List.of("RC-101||30|0|30"), rows(run, DetailDataTypeEnum.HAND_BILL));
            assertEquals(List.of("|4003|0|30|-30"), rows(run, DetailDataTypeEnum.HAND_VCH));
        } finally {
            DB.runScript("example_data.sql");
        }
    }
}
