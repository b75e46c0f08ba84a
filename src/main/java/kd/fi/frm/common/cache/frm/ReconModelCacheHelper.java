/*
 * In-process cache of built reconciliation plan models, keyed by plan id, kept as JSON so every
 * reader gets its own copy.
 */
package kd.fi.frm.common.cache.frm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.frm.common.model.bizdata.BizReconPlanModel;

public class ReconModelCacheHelper {
    private static final Map<String, String> PLANS = new ConcurrentHashMap<>();

    public static void putPlanModel(String planId, BizReconPlanModel model) {
        PLANS.put(planId, SerializationUtils.toJsonString(model));
    }

    /** The cached plan model, or null when it was not built in this process. */
    public static BizReconPlanModel getPlanModel(String planId) {
        String json = PLANS.get(planId);
        return json == null ? null : SerializationUtils.fromJsonString(json, BizReconPlanModel.class);
    }
}
