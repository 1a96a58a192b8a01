/*
 * A Set that compares elements by reference (==) instead of equals(). Each element is stored as
 * both key and value of an IdentityHashMap, and every operation delegates to that map. As a
 * result, two equal but distinct objects both stay in the set.
 */
package org.taldavik.modules.seqviewer.features;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A Set implementation that use == instead of equals().
 * This represents a working identity hash preventing multiple
 * index insertion into the map. 
 *
 */
public class IdentityHashSet<E> extends AbstractSet<E> {

    private final Map<E, E> map = new IdentityHashMap<E, E>();

    public IdentityHashSet() {
        super();
    }

    /**
     * Copying through add makes repeated references collapse to one entry, while distinct equal
     * objects are both kept.
     */
    public IdentityHashSet(final Collection<? extends E> collection) {
        super();
        for (E e : collection) {
            add(e);
        }
    }
    
    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    public Iterator iterator() {
        return map.keySet().iterator();
    }

    @Override
    public boolean add(E e) {
        // Because each stored value is its own key, put returns non-null only when that same
        // reference is already present, and add then returns false.
        return map.put(e, e) == null;
    }

    @Override
    public boolean remove(Object o) {
        return map.remove(o) != null;
    }

    @Override
    public void clear() {
        map.clear();
    }
}
