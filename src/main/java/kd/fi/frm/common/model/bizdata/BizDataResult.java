/*
 * Result of a business data query: cache id of the result data set, its size and base-data ids still to resolve.
 */
package kd.fi.frm.common.model.bizdata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The getters return the live map and bit set, so callers record ids into them directly instead of
 * building new ones.
 */
public class BizDataResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Null until a cache id is set.
     */
    private String resultCacheId;
    /**
     * An int that reads as 0 until set. It is not derived from any other field here.
     */
    private int dataSize;
    private Map<String, Set<Long>> needQueryBasedata = new HashMap<>();
    /**
     * Created eagerly, and there is no setter. This one instance lives as long as the result, and
     * ids reach it only through getBillIdBitSet.
     */
    private kd.bos.algo.util.bitset.LongBitSet billIdBitSet = new kd.bos.algo.util.bitset.LongBitSet();

    public String getResultCacheId() { return resultCacheId; }
    public void setResultCacheId(String resultCacheId) { this.resultCacheId = resultCacheId; }
    public int getDataSize() { return dataSize; }
    public void setDataSize(int dataSize) { this.dataSize = dataSize; }
    public Map<String, Set<Long>> getNeedQueryBasedata() { return needQueryBasedata; }
    public void setNeedQueryBasedata(Map<String, Set<Long>> needQueryBasedata) { this.needQueryBasedata = needQueryBasedata; }
    public kd.bos.algo.util.bitset.LongBitSet getBillIdBitSet() { return billIdBitSet; }
}
