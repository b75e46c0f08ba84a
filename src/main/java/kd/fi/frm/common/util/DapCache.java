/*
 * In-process cache of the app -> accounting book link configs (platform table dap_bookconfig:
 * appnumber, configtype 1 = by business book / 2 = by business org, bizbookentity,
 * acctbookentrytable), keyed by app number and split by config kind. Loaded once on first use.
 */
package kd.fi.frm.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DapCache {

    /**
     * Both maps stay null until load() runs. A non-null appConfig is the marker that loading has
     * finished, and it is never reset afterwards.
     */
    private static volatile Map<String, AppBookConfig> appConfig;
    private static volatile Map<String, AppBookConfig> orgConfig;

    public static Map<String, AppBookConfig> getAppConfig() {
        load();
        return appConfig;
    }

    public static Map<String, AppBookConfig> getOrgConfig() {
        load();
        return orgConfig;
    }

    /**
     * Synchronized so that concurrent first calls run the query only once; every later call
     * returns at the null check without querying.
     */
    private static synchronized void load() {
        if (appConfig != null) {
            return;
        }
        Map<String, AppBookConfig> apps = new HashMap<>(8);
        Map<String, AppBookConfig> orgs = new HashMap<>(8);
        DynamicObjectCollection rows;
        // A failing query is swallowed and leaves rows null, so both maps end up empty. Because
        // appConfig is then set, those empty maps stay cached and the query is not retried.
        try {
            rows = QueryServiceHelper.query("dap_bookconfig",
                    "appnumber,configtype,bizbookentity,acctbookentrytable", new QFilter[0]);
        } catch (RuntimeException e) {
            rows = null;
        }
        if (rows != null) {
            for (DynamicObject row : rows) {
                AppBookConfig cfg = new AppBookConfig();
                cfg.appNumber = row.getString("appnumber");
                cfg.configType = row.getString("configtype");
                cfg.bizBookEntity = row.getString("bizbookentity");
                cfg.acctBookEnryTableName = row.getString("acctbookentrytable");
                // Rows with configtype "2" go to orgs, and every other value, null included, goes
                // to apps. A second row with the same app number in the same map overwrites the
                // first.
                if (AppBookConfig.TYPE_ORG.equals(cfg.configType)) {
                    orgs.put(cfg.appNumber, cfg);
                } else {
                    apps.put(cfg.appNumber, cfg);
                }
            }
        }
        // appConfig is assigned last because its non-null value is what tells load() to skip. Both
        // maps are wrapped as unmodifiable, so callers cannot change the shared cache.
        orgConfig = Collections.unmodifiableMap(orgs);
        appConfig = Collections.unmodifiableMap(apps);
    }
}
