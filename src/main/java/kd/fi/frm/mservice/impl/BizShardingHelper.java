/*
 * Sharding support for business data queries. getShardingCfg reads the app's sharded entities
 * (table frm_bizshardingcfg when present; none otherwise); getShardingParam describes one query of
 * a sharded entity (org, business orgs, period and time field); getShardingInfo groups those
 * parameters per entity together with its config, for BizDataService / TaskDao.
 */
package kd.fi.frm.mservice.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.mservice.model.BizShardingCfg;

/**
 * Loads an app's sharding config rows into a map keyed by entity key, describes one query of an
 * entity as a flat parameter map, and then pairs each entity's list of such maps with its config.
 * getShardingCfg must run first, because its result is the shardingCfgMap that getShardingInfo
 * uses to decide which entities are kept. The three methods share no state; every call builds new
 * maps.
 */
public class BizShardingHelper {
    /**
     * getShardingCfg checks that this table exists before querying it, so an app without the table
     * simply gets no config.
     */
    static final String CFG_TABLE = "frm_bizshardingcfg";

    public static Map<String, BizShardingCfg> getShardingCfg(String appNumber) {
        Map<String, BizShardingCfg> cfgs = new HashMap<>(4);
        // A null app number or a missing table returns the empty map, so getShardingInfo later
        // drops every entity.
        if (appNumber == null || !DB.tableExists(CFG_TABLE)) {
            return cfgs;
        }
        for (Map<String, Object> r : DB.query("select entitykey, shardingfield, strategy from " + CFG_TABLE
                + " where appnumber = ?", Arrays.asList(appNumber))) {
            BizShardingCfg cfg = new BizShardingCfg();
            cfg.setAppNumber(appNumber);
            cfg.setEntityKey((String) r.get("entitykey"));
            cfg.setShardingField((String) r.get("shardingfield"));
            cfg.setStrategy((String) r.get("strategy"));
            // If two rows share an entity key, the later row read replaces the earlier one.
            cfgs.put(cfg.getEntityKey(), cfg);
        }
        return cfgs;
    }

    public static Map<String, Object> getShardingParam(ReconciliationParamModel paramModel, String appNumber,
                                                       String entityKey, String timeFieldName) {
        Map<String, Object> param = new HashMap<>(8);
        param.put("appNumber", appNumber);
        param.put("entityKey", entityKey);
        param.put("timeField", timeFieldName);
        param.put("periodId", paramModel.getPeriodId());
        // The org is null when the model has no task info; the other values are stored as the
        // model holds them.
        param.put("orgId", paramModel.getTaskInfo() == null ? null : paramModel.getTaskInfo().getOrgId());
        param.put("bizOrgIds", paramModel.getBizOrgIds());
        return param;
    }

    public static Map<String, Object> getShardingInfo(Map<String, List<Map<String, Object>>> shardingParamsMap,
                                                      Map<String, BizShardingCfg> shardingCfgMap) {
        Map<String, Object> info = new HashMap<>(shardingParamsMap.size());
        for (Map.Entry<String, List<Map<String, Object>>> e : shardingParamsMap.entrySet()) {
            BizShardingCfg cfg = shardingCfgMap.get(e.getKey());
            // An entity that has parameters but no config is left out of the result entirely.
            if (cfg == null) {
                continue;
            }
            Map<String, Object> entityInfo = new HashMap<>(4);
            entityInfo.put("cfg", cfg);
            entityInfo.put("shardingField", cfg.getShardingField());
            // Copies the caller's list, so later changes to that list do not alter the returned
            // info.
            entityInfo.put("params", new ArrayList<>(e.getValue()));
            info.put(e.getKey(), entityInfo);
        }
        return info;
    }
}
