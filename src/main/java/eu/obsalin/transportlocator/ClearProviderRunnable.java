/*
 * Runnable that sets the provider's pendingLookup to null on whichever thread runs it.
 */
package eu.obsalin.transportlocator;

final class ClearProviderRunnable implements Runnable {
    final LocationSearchProvider provider;

    ClearProviderRunnable(final LocationSearchProvider provider) {
        super();
        this.provider=provider;
    }

    public final void run() {
        provider.pendingLookup=null;
    }
}
