/*
 * BillingCallback that only keeps a reference to the Preferences activity and declares no methods
 * of its own.
 */
package eu.obsalin.transportlocator;

import eu.obsalin.transportlocator.billing.util.BillingCallback;

final class PreferencesBillingCallback implements BillingCallback {
    final Preferences preferences;

    PreferencesBillingCallback(final Preferences preferences) {
        super();
        this.preferences=preferences;
    }
}
