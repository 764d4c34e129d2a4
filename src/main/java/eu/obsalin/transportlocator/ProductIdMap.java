/*
 * Maps each of the five store product ids to the matching product constant on Preferences.
 * ProductIds holds the single instance and lists its keys for purchase queries.
 */
package eu.obsalin.transportlocator;

import java.util.HashMap;

final class ProductIdMap extends HashMap {

    ProductIdMap() {
        super();
        this.put("12_months_ad_free_unmgd", Preferences.adFree12MonthsUnmanaged);
        this.put("12_months_ad_free_mgd", Preferences.adFree12MonthsManaged);
        this.put("12_months_rf_mgd", Preferences.rf12MonthsManaged);
        this.put("12_months_dep_and_rf_mgd", Preferences.depAndRf12MonthsManaged);
        this.put("50_ad_free_mgd", Preferences.adFree50Managed);
    }
}
