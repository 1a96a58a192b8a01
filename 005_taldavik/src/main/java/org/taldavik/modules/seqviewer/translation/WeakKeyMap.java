/*
 * A map whose keys are held only through weak references and matched by identity rather than
 * equals(). Each key is wrapped in a WeakKey registered with a shared ReferenceQueue, and a
 * collected key's wrapper is placed on that queue. Most public methods first call
 * expungeStaleEntries to remove those entries from the backing HashMap. Values are held strongly.
 */
package org.taldavik.modules.seqviewer.translation;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class WeakKeyMap <K, V> implements Map<K, V> {
    private final ReferenceQueue<K> referenceQueue = new ReferenceQueue<K>();
    /**
     * Values are strongly reachable from here, so a value that refers to its own key keeps that
     * key from being collected.
     */
    private Map<WeakKey,V> map = new HashMap<WeakKey,V>();
    
    WeakKeyMap() {
    }
    
    public final void clear() {
        map.clear();
        expungeStaleEntries();
    }
    
    public final boolean containsKey(Object key) {
        expungeStaleEntries();
        return map.containsKey(new WeakKey(key));
    }
    
    public final boolean containsValue(Object value) {
        expungeStaleEntries();
        return map.containsValue(value);
    }
    
    /**
     * Builds a new snapshot of read-only entries, so later changes to the map are not reflected
     * and setValue throws.
     */
    public final Set<Map.Entry<K, V>> entrySet() {
        expungeStaleEntries();
        
        Set<Map.Entry<K, V>> set = new HashSet<Map.Entry<K, V>>();
        for(final Map.Entry<WeakKey, V> entry: map.entrySet()) {
            final Object key = entry.getKey().get();
            final V value = entry.getValue();
            
            Entry<K,V> entryClone = new Entry<K, V>() {
                public final K getKey() {
                    return (K)key;
                }
                
                public final V getValue() {
                    return value;
                }
                
                public final V setValue(V value) {
                    throw new UnsupportedOperationException();
                }
            };
            
            set.add(entryClone);
        }
        
        // Make it immutable
        return Collections.unmodifiableSet(set);
    }
    
    /**
     * Also returns a copy, whereas values() returns the backing map's live collection.
     */
    public final Set<K> keySet() {
        expungeStaleEntries();
        
        Set<K> set = new HashSet<K>();
        for(WeakKey key: map.keySet()) {
            set.add((K)key.get());
        }
        
        return Collections.unmodifiableSet(set);
    }
    
    @SuppressWarnings("unchecked")
    public final boolean equals(Object o) {
        // Compares the backing maps, so two maps are equal only when they hold the very same key
        // objects with equal values.
        return map.equals(((WeakKeyMap)o).map);
    }
    
    public final V get(Object key) {
        expungeStaleEntries();
        return map.get(new WeakKey(key));
    }
    
    public final V put(K key, V value) {
        expungeStaleEntries();
        return map.put(new WeakKey(key), value);
    }
    
    public final int hashCode() {
        expungeStaleEntries();
        return map.hashCode();
    }
    
    public final boolean isEmpty() {
        expungeStaleEntries();
        return map.isEmpty();
    }
    
    public final void putAll(Map m) {
        throw new UnsupportedOperationException();
    }
    
    public final V remove(Object key) {
        expungeStaleEntries();
        return map.remove(new WeakKey(key));
    }
    
    public final int size() {
        expungeStaleEntries();
        return map.size();
    }
    
    public final Collection<V> values() {
        expungeStaleEntries();
        return map.values();
    }
    
    /**
     * Drains every queued reference and removes its entry. Removal finds it because the enqueued
     * WeakKey is the same object stored as the map key, which matches through this == o in equals.
     */
    private synchronized void expungeStaleEntries() {
        for (Reference r; (r = referenceQueue.poll()) != null; ) {
            WeakKey k = (WeakKey) r;
            map.remove(k);
        }
    }
    
    final class WeakKey extends WeakReference<K> {
        /**
         * Captured at construction so the hash stays the same after the referent is cleared, which
         * lets the stale entry still be found and removed.
         */
        private int identityHash;
        
        WeakKey(Object key) {
            super((K)key, referenceQueue);
            identityHash = System.identityHashCode(key);
        }
        
        public final int hashCode() {
            return identityHash;
        }
        
        /**
         * Lookups wrap the probe in a temporary WeakKey, which matches a stored key only when both
         * refer to the same object.
         */
        public final boolean equals(Object o) {
            if (this == o)
                return true;
            
            WeakKey k = (WeakKey) o;
            if(get() == k.get())
                return true;
            else
                return false;
        }
    }
}
