package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;

final class DismissRefreshListener implements DialogInterface.OnDismissListener {

    final StopOptionsClickListener parent;


    DismissRefreshListener(StopOptionsClickListener stopoptionsclicklistener) {
        parent = stopoptionsclicklistener;
    }


    @Override
    public final void onDismiss(DialogInterface dialoginterface) {
        // The list is replaced only when the reload returns rows. A failed or empty reload leaves
        // the current list in place, and an empty one is closed.
        Cursor cursor;
        try {
            cursor = parent.viewer.queryRoute();
        } catch (Exception exception) {
            Log.d("RouteViewer", String.valueOf(exception.getMessage()));
            cursor = null;
        }
        if (cursor != null && cursor.getCount() > 0) {
            // The old cursor is closed before the adapter switches to the new one.
            parent.viewer.routeCursor.close();
            parent.viewer.routeCursor = cursor;
            parent.viewer.stopListAdapter.changeCursor(parent.viewer.routeCursor);
            parent.viewer.stopListAdapter.computeTimes();
        } else if (cursor != null) {
            cursor.close();
        }
    }
}
