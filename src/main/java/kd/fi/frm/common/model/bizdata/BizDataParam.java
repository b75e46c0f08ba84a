/*
 * Parameters of one business data query (one data-rule entry for one plan detail).
 */
package kd.fi.frm.common.model.bizdata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.fi.frm.common.enums.AssistTypeEnum;
import kd.fi.frm.common.enums.DataTypeEnum;

/**
 * Each collection field starts empty and is returned live by its getter, so callers fill it in
 * place. The setters swap in the given object, null included.
 */
public class BizDataParam implements java.io.Serializable {
    /**
     * Fixed at 1L, like the other models in this package.
     */
    private static final long serialVersionUID = 1L;
    private String appId;
    private String appNumber;
    private String entityKey;
    private Long acctOrgID;
    /**
     * Null until set. entityKey is held both here and in BizDataSourceConfig, and nothing in
     * either class keeps the two in step.
     */
    private BizDataSourceConfig sourceConfig;
    /**
     * Maps a key to an Integer index. It starts empty, and the map instance is shared with whoever
     * calls the getter.
     */
    private Map<String, Integer> assistIndexMap = new HashMap<>();
    private AssistTypeEnum assistType;
    /**
     * Each element of these two lists is a map from a key to a set of Long ids. Both lists start
     * empty rather than null.
     */
    private List<Map<String, Set<Long>>> assIdSetMapList = new ArrayList<>();
    private List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>();
    /**
     * Defaults to true, so a query runs unless a caller clears this flag explicitly.
     */
    private boolean needQueryBiz = true;
    /**
     * Null until set. This differs from ReconciliationParamModel, whose dataType defaults to
     * OnlyStatus.
     */
    private DataTypeEnum dataType;
    public DataTypeEnum getDataType() { return dataType; }
    public void setDataType(DataTypeEnum dataType) { this.dataType = dataType; }

    public void setAppId(String appId) { this.appId = appId; }
    public String getAppNumber() { return appNumber; }
    public void setAppNumber(String appNumber) { this.appNumber = appNumber; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public Long getAcctOrgID() { return acctOrgID; }
    public void setAcctOrgID(Long acctOrgID) { this.acctOrgID = acctOrgID; }
    public BizDataSourceConfig getSourceConfig() { return sourceConfig; }
    public void setSourceConfig(BizDataSourceConfig sourceConfig) { this.sourceConfig = sourceConfig; }
    public Map<String, Integer> getAssistIndexMap() { return assistIndexMap; }
    public void setAssistIndexMap(Map<String, Integer> assistIndexMap) { this.assistIndexMap = assistIndexMap; }
    public void setAssistType(AssistTypeEnum assistType) { this.assistType = assistType; }
    public List<Map<String, Set<Long>>> getAssIdSetMapList() { return assIdSetMapList; }
    public void setAssIdSetMapList(List<Map<String, Set<Long>>> assIdSetMapList) { this.assIdSetMapList = assIdSetMapList; }
    public List<Map<String, Set<Long>>> getBizAssistIdSetMapList() { return bizAssistIdSetMapList; }
    public void setBizAssistIdSetMapList(List<Map<String, Set<Long>>> bizAssistIdSetMapList) { this.bizAssistIdSetMapList = bizAssistIdSetMapList; }
    public boolean isNeedQueryBiz() { return needQueryBiz; }
    public void setNeedQueryBiz(boolean needQueryBiz) { this.needQueryBiz = needQueryBiz; }

}
