/*
 * Opens the geocoder result picked in a dialog. The cursor is moved to the clicked row, and column
 * 3 is appended to a geocoder content URI under the search authority. The viewer then handles that
 * URI.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

final class GeocoderResultClickListener implements DialogInterface.OnClickListener {
    final PlannerAddressSearchTask owner;
    final Cursor cursor;

    GeocoderResultClickListener(PlannerAddressSearchTask owner, Cursor cursor) {
        this.owner = owner;
        this.cursor = cursor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        cursor.moveToPosition(which);
        Uri uri = Uri.parse("content://" + owner.viewer.getString(R.string.search_authority) +
                "/geocoder/" + cursor.getString(3));
        owner.viewer.handleUri(uri);
        // The cursor is closed once its row has been read.
        cursor.close();
    }
}
