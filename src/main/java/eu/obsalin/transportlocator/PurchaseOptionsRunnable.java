/*
 * Runs on the UI thread to replace the downloading dialog with the purchase options dialog. Any
 * exception thrown there is swallowed.
 */
package eu.obsalin.transportlocator;

final class PurchaseOptionsRunnable implements Runnable {
    final BuyActionPurchaseListener parent;

    PurchaseOptionsRunnable(final BuyActionPurchaseListener parent) {
        super();
        this.parent=parent;
    }

    public final void run() {
        try {
            this.parent.parent.preferences.removeDialog(R.id.DIALOG_DOWNLOADING);
            this.parent.parent.preferences.showDialog(R.id.DIALOG_PURCHASE_OPTIONS);
        }
        catch (Exception ignoredException) {
        }
    }
}
