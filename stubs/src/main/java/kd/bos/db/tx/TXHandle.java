/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.db.tx;

/** Transaction scope opened by {@link TX}; closing ends it. */
public interface TXHandle extends AutoCloseable {
    void markRollback();

    @Override
    void close();
}
