/*
 * Group aggregate joining the distinct values of a field with ','. Values may themselves be
 * strings this function produced before (a second grouping runs over its own output), so each
 * value is split on ',' and its parts merged; order of first appearance is kept, blanks dropped.
 * Example: "r1,r2" + "r2" + "r3" -> "r1,r2,r3".
 */
package kd.fi.frm.mservice.algo;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;

public class DistinctConcatAggFunction implements CustomAggFunction<Set<String>> {
    public static final String SEPARATOR = ",";

    private final String name;
    private final DataType resultType;

    public DistinctConcatAggFunction(String name, DataType resultType) {
        this.name = name;
        this.resultType = resultType;
    }

    public String getName() {
        return name;
    }

    public DataType getResultType() {
        return resultType;
    }

    /** Fresh accumulator for one group. */
    public Set<String> newAggregator() {
        return new LinkedHashSet<>();
    }

    /** Adds one value (possibly an earlier concatenation) to the accumulator. */
    public Set<String> add(Set<String> acc, Object value) {
        if (value == null) {
            return acc;
        }
        for (String part : value.toString().split(SEPARATOR)) {
            String p = part.trim();
            if (!p.isEmpty()) {
                acc.add(p);
            }
        }
        return acc;
    }

    /** Merges two partial accumulators. */
    public Set<String> merge(Set<String> acc, Set<String> other) {
        acc.addAll(other);
        return acc;
    }

    /** Final value of a group; null when the group had no non-blank value. */
    public String result(Set<String> acc) {
        return acc.isEmpty() ? null : String.join(SEPARATOR, acc);
    }

    /** Convenience: the aggregate over a whole list of values. */
    public static String concat(Iterable<?> values) {
        DistinctConcatAggFunction f = new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType);
        Set<String> acc = f.newAggregator();
        for (Object v : values) {
            f.add(acc, v);
        }
        return f.result(acc);
    }
}
