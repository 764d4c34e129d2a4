/*
 * Click handler for a stop list dialog backed by a cursor: the clicked position picks a row whose
 * columns 0, 1 and 2 are passed as stop id, name and street to open its departure list.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;

final class CursorClickListener implements DialogInterface.OnClickListener {

    final StopOverlay overlay;
    final Cursor cursor;

    CursorClickListener(StopOverlay host, Cursor c) {
        this.overlay = host;
        this.cursor = c;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        cursor.moveToPosition(i);
        overlay.openDepartureList(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
    }
}
