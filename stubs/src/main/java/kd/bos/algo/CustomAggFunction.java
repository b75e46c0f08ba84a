/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

/** A group aggregate run in Java: a fresh accumulator per group, each value of the group added, then its result. */
public interface CustomAggFunction<A> {
    DataType getResultType();

    A newAggregator();

    A add(A acc, Object value);

    Object result(A acc);
}
