/*
 * Hook for a data rule's custom parameters (paramModel.getCustomParam()). The default service
 * copies each business assist key to its index unchanged; a rule may name a subclass to rewrite it.
 */
package kd.fi.frm.mservice.bizdata.ext.custom;

import java.util.Map;

public abstract class AbstractCustomParamService {

    protected Map<String, Object> customParam;

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public void fillIndexAssistMap(String assistKey, Integer index, Map<Integer, String> indexAssistMap) {
        indexAssistMap.put(index, assistKey);
    }
}
