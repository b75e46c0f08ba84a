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

public class BizDataParam implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String appId;
    private String appNumber;
    private String entityKey;
    private String sourceEntity;
    private Long acctOrgID;
    private Long orgId;
    private Long bizBookId;
    private Long currency;
    private BizDataSourceConfig sourceConfig;
    private Map<String, Integer> assistIndexMap = new HashMap<>();
    private AssistTypeEnum assistType;
    private Map<String, Set<Long>> assistValueRange = new HashMap<>();
    private List<Map<String, Set<Long>>> assIdSetMapList = new ArrayList<>();
    private List<Map<String, Set<Long>>> bizAssistIdSetMapList = new ArrayList<>();
    private boolean needQueryBiz = true;
    private DataTypeEnum dataType;
    public DataTypeEnum getDataType() { return dataType; }
    public void setDataType(DataTypeEnum dataType) { this.dataType = dataType; }

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getAppNumber() { return appNumber; }
    public void setAppNumber(String appNumber) { this.appNumber = appNumber; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public String getSourceEntity() { return sourceEntity; }
    public void setSourceEntity(String sourceEntity) { this.sourceEntity = sourceEntity; }
    public Long getAcctOrgID() { return acctOrgID; }
    public void setAcctOrgID(Long acctOrgID) { this.acctOrgID = acctOrgID; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getBizBookId() { return bizBookId; }
    public void setBizBookId(Long bizBookId) { this.bizBookId = bizBookId; }
    public Long getCurrency() { return currency; }
    public void setCurrency(Long currency) { this.currency = currency; }
    public BizDataSourceConfig getSourceConfig() { return sourceConfig; }
    public void setSourceConfig(BizDataSourceConfig sourceConfig) { this.sourceConfig = sourceConfig; }
    public Map<String, Integer> getAssistIndexMap() { return assistIndexMap; }
    public void setAssistIndexMap(Map<String, Integer> assistIndexMap) { this.assistIndexMap = assistIndexMap; }
    public AssistTypeEnum getAssistType() { return assistType; }
    public void setAssistType(AssistTypeEnum assistType) { this.assistType = assistType; }
    public Map<String, Set<Long>> getAssistValueRange() { return assistValueRange; }
    public void setAssistValueRange(Map<String, Set<Long>> assistValueRange) { this.assistValueRange = assistValueRange; }
    public List<Map<String, Set<Long>>> getAssIdSetMapList() { return assIdSetMapList; }
    public void setAssIdSetMapList(List<Map<String, Set<Long>>> assIdSetMapList) { this.assIdSetMapList = assIdSetMapList; }
    public List<Map<String, Set<Long>>> getBizAssistIdSetMapList() { return bizAssistIdSetMapList; }
    public void setBizAssistIdSetMapList(List<Map<String, Set<Long>>> bizAssistIdSetMapList) { this.bizAssistIdSetMapList = bizAssistIdSetMapList; }
    public boolean isNeedQueryBiz() { return needQueryBiz; }
    public void setNeedQueryBiz(boolean needQueryBiz) { this.needQueryBiz = needQueryBiz; }

}
