/*
 * Reads the module's system parameters. A parameter is a row of frm_sysparam (number, org, app,
 * value): a row for the org wins over the global row (org 0), and a row for the app wins over one
 * without app. Without any row the JVM system property of the same name is used (as the
 * platform's ConfigurationUtil does), so deployments can switch parameters without data.
 */
package kd.fi.frm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamHelper {

    public static final String PARAM_ENTITY = "frm_sysparam";

    /** The parameter text for the org (null or 0 = global) and app (null = any), or null if unset. */
    public static String getStringSysParam(String key, Long orgId, String appId) {
        long org = orgId == null ? 0L : orgId;
        DynamicObjectCollection rows;
        try {
            rows = QueryServiceHelper.query(PARAM_ENTITY, "org,app,value",
                    new QFilter[] {new QFilter("number", "=", key)});
        } catch (RuntimeException e) {
            // no parameter table in this deployment
            rows = null;
        }
        String best = null;
        int bestScore = -1;
        if (rows != null) {
            for (DynamicObject row : rows) {
                long rowOrg = row.getLong("org");
                String rowApp = row.getString("app");
                boolean appMatch = rowApp == null || rowApp.isEmpty() || rowApp.equals(appId);
                if ((rowOrg != 0L && rowOrg != org) || !appMatch) {
                    continue;
                }
                int score = (rowOrg != 0L ? 2 : 0) + (rowApp != null && !rowApp.isEmpty() ? 1 : 0);
                if (score > bestScore) {
                    bestScore = score;
                    best = row.getString("value");
                }
            }
        }
        if (best != null) {
            return best;
        }
        return System.getProperty(key);
    }
}
