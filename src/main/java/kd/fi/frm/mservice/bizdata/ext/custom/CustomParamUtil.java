/*
 * Reads a data rule's custom parameters onto the run parameters and builds the custom parameter
 * service: the class named by custom param "customservice", else the default service.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizReconPlanDetailModel;
import kd.fi.frm.common.model2.RelationDataParam3;

public class CustomParamUtil {

    /**
     * The run's custom params are always replaced with a new map, so values from an earlier rule
     * never carry over. The map stays empty when the rule is null, has no entity type, or its
     * "customparam" text is null or empty.
     */
    public static void setCustomParam(ReconciliationParamModel paramModel, DynamicObject dataRule) {
        Map<String, Object> map = new HashMap<>(8);
        if (dataRule != null && dataRule.getDataEntityType() != null) {
            Object text = dataRule.get("customparam");
            if (text != null && !text.toString().isEmpty()) {
                map.putAll(SerializationUtils.fromJsonString(text.toString(), Map.class));
            }
        }
        paramModel.setCustomParam(map);
    }

    public static AbstractCustomParamService getCustomService(ReconciliationParamModel paramModel) {
        Map<String, Object> cp = paramModel.getCustomParam();
        // A null custom-param map is handled here, so this works even if setCustomParam was never
        // called.
        Object cls = cp == null ? null : cp.get("customservice");
        AbstractCustomParamService service = null;
        if (cls != null) {
            try {
                // Any failure here (class not found, no usable no-arg constructor, or a class that
                // is not an AbstractCustomParamService) is caught, and the default service is
                // used.
                service = (AbstractCustomParamService) Class.forName(cls.toString()).getDeclaredConstructor().newInstance();
            } catch (Exception ignore) {
                service = null;
            }
        }
        if (service == null) {
            service = new AbstractCustomParamService() { };
        }
        // The service gets the same map the run holds, not a copy, so changes made through either
        // one show in the other.
        service.setCustomParam(cp);
        return service;
    }

    /**
     * Both overloads ignore the detail model and the org id or relation parameter, and return the
     * same service as getCustomService.
     */
    public static AbstractCustomParamService paramConversion(ReconciliationParamModel paramModel,
            BizReconPlanDetailModel detailModel, Long orgId) {
        return getCustomService(paramModel);
    }

    public static AbstractCustomParamService paramConversion(ReconciliationParamModel paramModel,
            BizReconPlanDetailModel detailModel, RelationDataParam3 param) {
        return getCustomService(paramModel);
    }
}
