/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.algo.dataset;

public class RowFactory {
}
