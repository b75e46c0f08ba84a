/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.dataentity;

import java.io.Serializable;

/** Immutable pair. */
public class Tuple<A, B> implements Serializable {
    public final A item1;
    public final B item2;

    public Tuple(A item1, B item2) {
        this.item1 = item1;
        this.item2 = item2;
    }
}
