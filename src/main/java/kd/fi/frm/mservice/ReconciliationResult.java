/*
 * Outcome of resolving an API reconciliation request: success flag, result code, app number and
 * error message. A new result counts as successful until a step records an error through setSuccess(false).
 */
package kd.fi.frm.mservice;

import kd.fi.frm.common.enums.ReconcilationResultEnum;

public class ReconciliationResult {
    private boolean success = true;
    private ReconcilationResultEnum code;
    private String appNumber;
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ReconcilationResultEnum getCode() {
        return code;
    }

    public void setCode(ReconcilationResultEnum code) {
        this.code = code;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
