/* One plug-in call: class and method taken from a plug-in entry row, its parameter map and result type. */
package kd.fi.frm.mservice.rpt.invoke;

import java.util.Map;

public class InvokeParam {
    private String className;
    private String methodName;
    private Map<String, Object> params;
    private ResultTypeEnum resultTypeEnum;

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getMethodName() { return methodName; }
    public void setMethodName(String methodName) { this.methodName = methodName; }
    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }
    public ResultTypeEnum getResultTypeEnum() { return resultTypeEnum; }
    public void setResultTypeEnum(ResultTypeEnum resultTypeEnum) { this.resultTypeEnum = resultTypeEnum; }
}
