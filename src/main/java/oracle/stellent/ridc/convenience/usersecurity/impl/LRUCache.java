package oracle.stellent.ridc.convenience.usersecurity.impl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most a given number of entries, dropping the least recently used one when a
 * put goes past that size. Reading an entry makes it the most recently used, which changes the
 * map, so get is synchronized: callers may read from several threads at once under a shared lock,
 * but must change the map under an exclusive one.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    private final int m_maxSize;

    /**
     * @param maxSize the most entries kept
     */
    public LRUCache(int maxSize) {
        // The third argument, true, orders entries by access instead of insertion. Only this makes
        // get move an entry and lets removeEldestEntry drop the least recently used one.
        super(16, 0.75f, true);
        m_maxSize = maxSize;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked after each put. With maxSize 2, a third distinct key leaves two entries.
        return size() > m_maxSize;
    }
}
