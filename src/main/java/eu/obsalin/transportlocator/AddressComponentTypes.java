/*
 * Holds a fixed set of six address component type names, all added in the constructor. The
 * provider reference is stored but never read in this class.
 */
package eu.obsalin.transportlocator;

import java.util.HashSet;

final class AddressComponentTypes extends HashSet<String> {
    final LocationSearchProvider provider;

    AddressComponentTypes(final LocationSearchProvider provider) {
        super();
        this.provider=provider;
        this.add("administrative_area_level_1");
        this.add("administrative_area_level_2");
        this.add("country");
        this.add("political");
        this.add("subpremise");
        this.add("room");
    }
}
