/*
 * Builds the uniform result map returned by the module's API calls: success flag, code, message
 * and the payload (for the summary API, the id of the started task).
 */
package kd.fi.frm.mservice.api;

import java.util.HashMap;
import java.util.Map;

public class FrmApiResultHandler {
    public static Map<String, Object> buildApiResult(boolean success, String code, String message, Object data) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", success);
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        return result;
    }
}
