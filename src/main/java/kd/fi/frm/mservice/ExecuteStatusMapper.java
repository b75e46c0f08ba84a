/*
 * Turns a task status code and a reconciliation result code into one single-letter execution
 * status, and holds no state. The task status is checked first: "0" gives N and "1" gives P. Any
 * other task status, including null, falls through to the reconciliation result. There "1" gives
 * S, "2" gives P, and every other value, including null and codes outside the listed set, gives E.
 */
package kd.fi.frm.mservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 统一维护状态映射逻辑
 */
public class ExecuteStatusMapper {

    // 目标状态常量
    public static final String STATUS_NOT_START = "N"; // 未开始
    public static final String STATUS_DOING = "P";     // 进行中
    public static final String STATUS_FINISHED = "S";  // 已完成
    public static final String STATUS_FAILED = "E";    // 失败
    public static final String STATUS_WARNING = "W";   // 警告

    // 源实体任务状态常量
    private static final String TASK_STATUS_NOT_START = "0"; // 未开始
    private static final String TASK_STATUS_DOING = "1";     // 进行中
    // 源实体对账结果状态常量
    private static final String RECON_RESULT_PASS = "1";    // 对账通过 -> 已完成
    private static final String RECON_RESULT_FAIL = "2";  // 对账不通过 -> 进行中
    private static final Set<String> RECON_RESULT_TO_FAILED = new HashSet<>(Arrays.asList(
            "3", "4", "5", "6", "7", "8", "9", "10"
    )); // 其余对账结果 -> 失败

    /**
     * The single shared instance behind mapStatus, so static callers always run this class's own
     * doMap and doMapByReconResult.
     */
    private static final ExecuteStatusMapper INSTANCE = new ExecuteStatusMapper();
    // 对外提供静态方法调用
    public static String mapStatus(String taskStatus, String reconResult) {
        return INSTANCE.doMap(taskStatus, reconResult);
    }

    /**
     * 映射状态
     * @param taskStatus 源实体任务状态（0-未开始，1-进行中）
     * @param reconResult 源实体对账结果状态（1-对账通过，2-对账不通过）
     * @return 映射后的目标状态（N/P/S/E）
     */
    protected String doMap(String taskStatus, String reconResult) {
        // 第一层：根据任务状态判断
        if (TASK_STATUS_NOT_START.equals(taskStatus)) {
            return STATUS_NOT_START; // 任务状态=未开始 -> 目标状态=未开始
        }
        // The reconciliation result is read only after both task checks fail. For example, task
        // status "1" with result "1" still yields P, not S.
        if (TASK_STATUS_DOING.equals(taskStatus)) {
            return STATUS_DOING; // 任务状态=进行中 -> 目标状态=进行中
        }

        // 第二层：根据对账结果判断（仅任务状态非未开始/进行中时执行）
        return doMapByReconResult(reconResult);
    }

    // ========== 按对账结果映射状态 ==========
    protected String doMapByReconResult(String reconResult) {
        // The null check keeps a missing result on the failed path. It can never reach S or P.
        if (reconResult == null) {
            // null按失败处理
            return STATUS_FAILED;
        }
        // 1（对账通过） -> 已完成
        if (RECON_RESULT_PASS.equals(reconResult)) {
            return STATUS_FINISHED;
        }

        // 2（对账不通过） -> 进行中
        if (RECON_RESULT_FAIL.equals(reconResult)) {
            return STATUS_DOING;
        }

        // 3-10 -> 失败
        if (RECON_RESULT_TO_FAILED.contains(reconResult)) {
            return STATUS_FAILED;
        }

        // 兜底：未覆盖的状态按失败处理
        return STATUS_FAILED;
    }


}
