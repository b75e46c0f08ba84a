/*
 * Sharding configuration of one business entity of an app: which field the entity's data is split
 * by (usually a period or date field) and the split strategy.
 */
package kd.fi.frm.mservice.model;

import java.io.Serializable;

public class BizShardingCfg implements Serializable {
    private static final long serialVersionUID = 1L;
    private String appNumber;
    private String entityKey;
    private String shardingField;
    private String strategy;

    public void setAppNumber(String appNumber) { this.appNumber = appNumber; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }
    public String getShardingField() { return shardingField; }
    public void setShardingField(String shardingField) { this.shardingField = shardingField; }
    public void setStrategy(String strategy) { this.strategy = strategy; }
}
