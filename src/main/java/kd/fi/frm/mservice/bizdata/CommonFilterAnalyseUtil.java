/*
 * Called when the org's "periodcombo" system parameter is set: records the period config on the
 * run's custom params. The rule rows and common filters are not read: the module defines no period
 * function (amount formulas go to the DataSet engine as plain expressions), so none is pre-queried.
 */
package kd.fi.frm.mservice.bizdata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.frm.common.model.ReconciliationParamModel;

public class CommonFilterAnalyseUtil {

    public static void handleRuleFunction(ReconciliationParamModel paramModel, DynamicObjectCollection ruleRows,
            Map<Object, DynamicObject> commonFilterMap, String periodConfig) {
        Map<String, Object> cp = paramModel.getCustomParam() == null ? new HashMap<>(4)
                : new HashMap<>(paramModel.getCustomParam());
        cp.put("periodcombo", periodConfig);
        paramModel.setCustomParam(cp);
    }
}
