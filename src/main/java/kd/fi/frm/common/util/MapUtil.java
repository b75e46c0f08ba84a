/*
 * Small collection helpers: a typed empty HashMap and the set of ids held by a LongBitSet.
 */
package kd.fi.frm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.bitset.LongBitSet;

public class MapUtil {

    public static <K, V> Map<K, V> newHashMap() {
        return new HashMap<>(16);
    }

    /** Every id whose bit is set; an empty or null bit set gives an empty set. */
    public static Set<Long> bitSetMap2Set(LongBitSet bitSet) {
        Set<Long> ids = new HashSet<>(16);
        if (bitSet == null) {
            return ids;
        }
        for (long i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
            ids.add(i);
        }
        return ids;
    }
}
