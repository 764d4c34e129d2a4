/*
 * Insertion-ordered map limited to 16 entries; an insert that brings the size to 17 removes the
 * entry inserted earliest.
 */
package eu.obsalin.transportlocator;

import java.util.LinkedHashMap;
import java.util.Map;

final class RecentPlaceCache extends LinkedHashMap {
    final LocationSearchProvider provider;

    RecentPlaceCache(final LocationSearchProvider provider) {
        super();
        this.provider=provider;
    }

    protected final boolean removeEldestEntry(final Map.Entry entry) {
        return size()>16;
    }
}
