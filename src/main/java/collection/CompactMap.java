/*
 * Map backed by an ArrayMap that is exposed only through entrySet, so AbstractMap's get and
 * containsKey scan the entries one by one.
 */
package collection;

import android.util.ArrayMap;

import java.util.AbstractMap;
import java.util.Set;

/**
 * A map for a few entries, kept in the platform's compact array map rather than a hash table.
 */
public class CompactMap<K, V> extends AbstractMap<K, V> {
    private final ArrayMap<K, V> entries = new ArrayMap<>();

    @Override
    public Set<Entry<K, V>> entrySet() {
        return this.entries.entrySet();
    }
}
