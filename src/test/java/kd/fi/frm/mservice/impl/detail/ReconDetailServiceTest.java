package kd.fi.frm.mservice.impl.detail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.HostExample;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.fi.frm.common.enums.DetailDataTypeEnum;
import kd.fi.frm.mservice.gldata.DetailDataFormat;

/** Detail run of plan detail 301 on the example data of period 202701. */
class ReconDetailServiceTest {
    private static String taskId;

    @BeforeAll
    static void run() {
        DB.runScript("example_data.sql");
        taskId = HostExample.runDetail(202701L);
    }

    /** billno, vchid, bizamt, glamt and diff of each cached row of the type. */
    private static List<String> rows(DetailDataTypeEnum type) {
        List<String> result = new ArrayList<>();
        for (Row r : DetailDataFormat.getRowByType(taskId, type)) {
            result.add(r.getString("billno") + "|" + r.getString("vchid") + "|" + r.getBigDecimal("bizamt").intValue()
                    + "|" + r.getBigDecimal("glamt").intValue() + "|" + r.getBigDecimal("diff").intValue());
        }
        return result;
    }

    @Test
    void documentsAndVouchersFallIntoEqualNotEqualBillOnlyAndVoucherOnly() {
        assertEquals(List.of("AR-101|4001|120|120|0"), rows(DetailDataTypeEnum.EQUAL));
        assertEquals(List.of("|4002|100|90|10", "AR-102||0|0|0", "AR-103||0|0|0"), rows(DetailDataTypeEnum.NOT_EQUAL));
        assertEquals(List.of("RC-101||30|0|30"), rows(DetailDataTypeEnum.HAND_BILL));
        assertEquals(List.of("|4003|0|50|-50"), rows(DetailDataTypeEnum.HAND_VCH));
    }

    @Test
    void exportRowsTakeTheFixedLayoutWithVoucherNames() {
        List<String> export = new ArrayList<>();
        for (Row r : DetailDataFormat.getExportDataSet(false, taskId, "detail", 201L, HostExample.detailModel(), true)) {
            export.add(r.getString("billno") + "|" + r.getString("vchno") + "|" + r.getBigDecimal("bizamt").intValue()
                    + "|" + r.getBigDecimal("glamt").intValue() + "|" + r.getBigDecimal("diff").intValue());
        }
        assertEquals(List.of("AR-101|Memo V-001|120|120|0", "RC-101|null|30|0|30", "null|Memo V-003|0|50|-50",
                "null|Memo V-002|100|90|10", "AR-102|null|0|0|0", "AR-103|null|0|0|0"), export);
    }
}
