/*
 * Where one data-rule entry reads business data: entity, date/period fields, dimension property map, rule and task entry ids.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.HashMap;
import java.util.Map;

/**
 * All fields except dimPropMap start null. The setters take any value, null included.
 */
public class BizDataSourceConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Boxed ids that stay null until set, so readers must check them before unboxing.
     */
    private Long ruleEntryId;
    private Long taskEntryId;
    private String entityKey;
    /**
     * BizDataTypeEnum.getEnum returns null for a value that matches no constant. Code reading this
     * field should therefore allow null.
     */
    private BizDataTypeEnum type;
    private String bizDateField;
    private String periodField;
    /**
     * Maps a String key to a String value. It starts empty and is shared live through the getter.
     */
    private Map<String, String> dimPropMap = new HashMap<>();

    public Long getRuleEntryId() { return ruleEntryId; }
    public void setRuleEntryId(Long ruleEntryId) { this.ruleEntryId = ruleEntryId; }
    public Long getTaskEntryId() { return taskEntryId; }
    public void setTaskEntryId(Long taskEntryId) { this.taskEntryId = taskEntryId; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public BizDataTypeEnum getType() { return type; }
    public void setType(BizDataTypeEnum type) { this.type = type; }
    public String getBizDateField() { return bizDateField; }
    public void setBizDateField(String bizDateField) { this.bizDateField = bizDateField; }
    public String getPeriodField() { return periodField; }
    public void setPeriodField(String periodField) { this.periodField = periodField; }
    public Map<String, String> getDimPropMap() { return dimPropMap; }
    public void setDimPropMap(Map<String, String> dimPropMap) { this.dimPropMap = dimPropMap; }

}
