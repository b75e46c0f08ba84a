/*
 * Public reconciliation API of the module (registered in FrmServiceFactory): run a reconciliation
 * from a JSON parameter, enable or disable business-period snapshots, and start a summary query.
 */
package kd.fi.frm.mservice.api;

import java.util.Map;

public interface ReconciliationService {
    String execute(String paramStr);

    Map<String, Object> enableSnapShot(Map<String, Object> param);

    Map<String, Object> disableSnapShot(Map<String, Object> param);

    Map<String, Object> getSummaryData(Map<String, Object> param);
}
