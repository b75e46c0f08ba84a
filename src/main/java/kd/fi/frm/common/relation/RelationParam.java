/*
 * Query scope of bill-to-voucher relations: source bill entity, target entity (gl_voucher),
 * relation source, accounting org, period and business orgs.
 */
package kd.fi.frm.common.relation;

import java.io.Serializable;
import java.util.Set;

/**
 * RelationServiceAdaptor.getRelation reads sourceEntity, acctOrgId and periodId from this object
 * to build its ai_daptracker filters.
 */
public class RelationParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * getRelation filters sourcebilltype equal to this value and also logs it.
     */
    private String sourceEntity;
    private String targetEntity;
    private RelationTypeEnum relationType;
    /**
     * When null, getRelation adds no org filter, so relations of every org in the other filters
     * come back.
     */
    private Long acctOrgId;
    /**
     * When null, getRelation adds no period filter, so the query is not limited to one period.
     */
    private Long periodId;
    /**
     * No default value: null until setBizOrgIds is called.
     */
    private Set<Long> bizOrgIds;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public void setRelationType(RelationTypeEnum relationType) {
        this.relationType = relationType;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Set<Long> getBizOrgIds() {
        return bizOrgIds;
    }

    /**
     * Keeps the caller's set reference, so later changes to that set show through getBizOrgIds().
     */
    public void setBizOrgIds(Set<Long> bizOrgIds) {
        this.bizOrgIds = bizOrgIds;
    }
}
