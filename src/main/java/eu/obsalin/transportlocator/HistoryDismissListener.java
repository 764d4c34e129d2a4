/*
 * When the purchase history dialog is dismissed, this releases the cursor and database the dialog
 * read from. It then removes the dialog so that it is rebuilt the next time it is shown.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;

import eu.obsalin.transportlocator.billing.util.PurchaseDatabase;

final class HistoryDismissListener implements DialogInterface.OnDismissListener {
    final Preferences preferences;
    final Cursor cursor;
    final PurchaseDatabase database;

    HistoryDismissListener(final Preferences preferences, final Cursor cursor, final PurchaseDatabase database) {
        super();
        this.preferences=preferences;
        this.cursor=cursor;
        this.database=database;
    }

    public final void onDismiss(final DialogInterface dialogInterface) {
        // The cursor may be null, so it is closed only when present; the database is always
        // closed.
        if (cursor!= null) {
            cursor.close();
        }
        database.close();
        preferences.removeDialog(R.id.DIALOG_PURCHASE_HISTORY);
    }
}
