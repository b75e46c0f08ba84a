/* Stand-in for the host platform: only the members this module calls. */
package kd.bos.xdb.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Thread-safe set backed by a ConcurrentHashMap (no null elements). */
public class ConcurrentHashSet<E> extends AbstractSet<E> implements Serializable {
    private final Set<E> set = ConcurrentHashMap.newKeySet();

    public boolean add(E e) {
        return set.add(e);
    }

    public boolean remove(Object o) {
        return set.remove(o);
    }

    public boolean contains(Object o) {
        return set.contains(o);
    }

    public Iterator<E> iterator() {
        return set.iterator();
    }

    public int size() {
        return set.size();
    }
}
