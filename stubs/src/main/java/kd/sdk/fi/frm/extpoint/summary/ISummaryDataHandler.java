/* Stand-in for the host platform: only the members this module calls. */
package kd.sdk.fi.frm.extpoint.summary;

import java.util.Map;

/** Extension point called when a summary task ends: gets success, code, message, taskId and,
 * for finished tasks, the summary DataSet under "data". */
public interface ISummaryDataHandler {
    void handleSummaryData(Map<String, Object> param);
}
