/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo;

/** Scope of DataSet work (try-with-resources); nothing to release in the stand-in. */
public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
