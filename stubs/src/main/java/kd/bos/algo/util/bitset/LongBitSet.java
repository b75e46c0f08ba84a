/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo.util.bitset;

import java.util.TreeSet;

/** Set of long values (the platform's compact bit set; a sorted set here). */
public class LongBitSet {
    private final TreeSet<Long> bits = new TreeSet<>();

    public void set(long value) {
        bits.add(value);
    }

    public boolean get(Long value) {
        return value != null && bits.contains(value);
    }

    public long cardinality() {
        return bits.size();
    }

    /** The smallest value >= from, or -1 when there is none. */
    public long nextSetBit(long from) {
        Long v = bits.ceiling(from);
        return v == null ? -1 : v;
    }
}
