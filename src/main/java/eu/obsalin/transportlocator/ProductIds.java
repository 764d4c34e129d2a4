/*
 * Holds the shared product id map. productIdList returns a fresh list of its keys in hash order.
 */
package eu.obsalin.transportlocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ProductIds {
    static final HashMap productIds;

    static {
        productIds = new ProductIdMap();
    }

    static List productIdList() {
        return new ArrayList<>(productIds.keySet());
    }
}
