/*
 * Runnable that makes the overlay's activity handle a back press, for running on the UI thread.
 */
package eu.obsalin.transportlocator;

final class BackPressRunnable implements Runnable {

    final StopOverlay overlay;

    BackPressRunnable(StopOverlay host) {
        overlay = host;
    }

    @Override
    public final void run() {
        overlay.activity.onBackPressed();
    }
}
