/*
 * Fixed table of status texts to ranks 0 through 8 for ordering service statuses; keys must match
 * status strings exactly, and any other text has no rank.
 */
package eu.obsalin.transportlocator;

import java.util.HashMap;

@SuppressWarnings("unchecked")
final class ServiceStatusRanks extends HashMap {
    ServiceStatusRanks() {
        super();
        put("Suspended", 0);
        put("Part Suspended", 1);
        put("Planned Closure", 2);
        put("Part Closure", 3);
        put("Severe Delays", 4);
        put("Reduced Service", 5);
        put("Bus Service", 6);
        put("Minor Delays", 7);
        put("Good Service", 8);
    }
}
