/*
 * Closes the cursor behind a stop list dialog once the dialog is dismissed, so the cursor stays
 * open while the list uses it.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;

final class CursorDismissListener implements DialogInterface.OnDismissListener {

    final StopOverlay overlay;
    final Cursor cursor;

    CursorDismissListener(StopOverlay host, Cursor c) {
        overlay = host;
        cursor = c;
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface) {
        cursor.close();
    }
}
