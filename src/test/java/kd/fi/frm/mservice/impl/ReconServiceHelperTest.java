/*
 * Checks that a business-data fetch does not block a caller that is already interrupted. The test
 * sets the interrupt flag on its own thread and then asks getBizData for the status-only data of
 * plan detail 301. It expects an empty data set back within 20 seconds.
 */
package kd.fi.frm.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.fi.frm.common.enums.DataTypeEnum;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.task.TaskInfo;

/** The business-data fetch of a plan detail. */
class ReconServiceHelperTest {

    /** A caller interrupted while it submits a fetch worker does not wait for that worker, which never runs. */
    @Test
    void interruptedSubmitDoesNotWaitForever() {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(-1L);
        taskInfo.setBatchNo("interrupted");
        ReconciliationParamModel paramModel = new ReconciliationParamModel();
        paramModel.setDataType(DataTypeEnum.OnlyStatus);
        paramModel.setTaskInfo(taskInfo);
        BizReconPlanDetailModel detail = new BizReconPlanDetailModel();
        detail.setId(301L);
        // assertTimeoutPreemptively runs the lambda on a separate thread. The interrupt therefore
        // marks that thread, not the test runner's.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            // The flag is set before the call, so the worker submit inside getBizData already sees
            // it.
            Thread.currentThread().interrupt();
            DataSet bizData = ReconServiceHelper.getBizData(paramModel, List.of(new BizDataParam()), 100L, "ar01", taskInfo,
                    detail, null, false, null);
            // The returned set has no rows because the worker it waited for never ran.
            assertFalse(bizData.iterator().hasNext());
        });
    }
}
