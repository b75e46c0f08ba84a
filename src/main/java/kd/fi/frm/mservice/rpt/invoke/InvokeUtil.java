/*
 * Builds and runs report plug-in calls: the entry row names the class (pluginclass), the method
 * (pluginmethod, default "query") and the result type (resulttype); the method takes the Map.
 */
package kd.fi.frm.mservice.rpt.invoke;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class InvokeUtil {

    public static InvokeParam buildInvokeParam(DynamicObject pluginCfg, Map<String, Object> params) {
        InvokeParam p = new InvokeParam();
        p.setClassName(pluginCfg.getString("pluginclass"));
        String method = pluginCfg.getString("pluginmethod");
        p.setMethodName(method == null || method.isEmpty() ? "query" : method);
        p.setResultTypeEnum(ResultTypeEnum.fromVal(pluginCfg.getString("resulttype")));
        p.setParams(params);
        return p;
    }

    public static Object invoke(InvokeParam p) {
        try {
            Class<?> cls = Class.forName(p.getClassName());
            Method m = cls.getMethod(p.getMethodName(), Map.class);
            Object target = java.lang.reflect.Modifier.isStatic(m.getModifiers()) ? null
                    : cls.getDeclaredConstructor().newInstance();
            return m.invoke(target, p.getParams());
        } catch (Exception e) {
            throw new RuntimeException("invoke plugin failed: " + p.getClassName(), e);
        }
    }
}
