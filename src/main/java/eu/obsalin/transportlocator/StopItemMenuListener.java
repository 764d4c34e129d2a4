/*
 * Runs the action chosen from a stop's item menu. The constructor captures the state of the
 * long-pressed list item. onClick maps the chosen entry index through a resource array to an
 * action code, which keeps the menu order separate from the actions. Pins, whose type starts with
 * 'L', use a different choice array from stops. Some actions set fields on StopListViewer, such as
 * pendingView, time and checkedStates.
 */
package eu.obsalin.transportlocator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

final class StopItemMenuListener implements android.content.DialogInterface.OnClickListener {
	final StopListViewer viewer;
	final String stopType;
	final AdapterView parent;
	final View view;
	final int position;
	final long rowId;
	final int heading;
	final int latitudeE6;
	final int longitudeE6;
	final int stopId;
	final Cursor cursor;
	final String stopCode;
	final String stopName;

	StopItemMenuListener(StopListViewer viewer, String stopType,
			AdapterView parent, View view, int position, long id, int heading,
			int latitudeE6, int longitudeE6, int stopId, Cursor cursor,
			String stopCode, String stopName) {
		this.viewer = viewer;
		this.stopType = stopType;
		this.parent = parent;
		this.view = view;
		this.position = position;
		this.rowId = id;
		this.heading = heading;
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
		this.stopId = stopId;
		this.cursor = cursor; 
		this.stopCode = stopCode;
		this.stopName = stopName;
	}

	public final void onClick(android.content.DialogInterface dialog,
			int which) {
		// map the chosen entry to its action code
		int[] actions = viewer.getResources().getIntArray(
				stopType.charAt(0) == 'L' ? R.array.pinSelectChoiceValues
						: R.array.stopSelectChoiceValues);
		// which indexes the value array, so the array needs at least as many entries as the menu;
		// code 3 and any unlisted code do nothing.
		switch (actions[which]) {
		case 0:
			// display departures
			viewer.onItemClick(parent, view, position, rowId);
			break;
		case 1:
			// pick date
			viewer.pendingView = parent;
			viewer.pendingPosition = position; // remember the view that triggered the dialog
			// The date picker starts at the current time, which is stored on the viewer.
			viewer.time = new Time();
			viewer.time.setToNow();
			CustomDatePicker picker = new CustomDatePicker(viewer);
			picker.configure(viewer, viewer.time, viewer, 1);
			picker.show();
			break;
		case 2:
			// display street view
			int degrees = heading % 8 * 45;
			// The heading is taken modulo 8 and scaled to 45-degree steps, so heading 10 gives 2
			// and a yaw of 90. Microdegree coordinates are divided by a million to give degrees.
			String panoURL = "google.streetview:cbll=" + (latitudeE6 / 1e6)
					+ "," + (longitudeE6 / 1e6) + "&cbp=1," + degrees
					+ ",,-1,10&mz=21";
			Uri panoURI = Uri.parse(panoURL);
			Intent panoIntent = new Intent(Intent.ACTION_VIEW, panoURI);
			try {
				viewer.startActivity(panoIntent);
			} catch (Exception e) {
				Toast.makeText(viewer, R.string.message_no_street_view, Toast.LENGTH_SHORT).show();
			}
			break;
		case 4:
			// launch the editor dialog and reload the list when it is dismissed
			Dialog editor = new StopEditorDialog(viewer, stopId);
			editor.setOnDismissListener(new StopMenuDismissListener(this));
			editor.show();
			break;
		case 5:
			// delete stop
			viewer.checkedStates = new boolean[cursor.getCount()];
			// Reuses the bulk delete path with an array as long as the cursor, where only this row
			// is set.
			viewer.checkedStates[position] = true;
			try {
				viewer.deleteChecked(cursor, viewer.checkedStates);
				cursor.requery();
			} catch (Exception e) {
				// Delete failures are only logged, and the pin reset below still runs.
				android.util.Log.d("StopListViewer", String.valueOf(e.getMessage()));
			}
			// for a pin, also reset its lines
			if (stopType.charAt(0) == 'L') {
				try {
					StopDatabase.open(viewer.getApplicationContext());
					StopDatabase.setTypeCode(stopId, "L0");
				} catch (Exception e) {
					;
				}
			}
			// Reset to null after use, as StopDeleteConfirmListener also does.
			viewer.checkedStates = null;
			break;
		case 6:
			FeedbackDialog fd = new FeedbackDialog(viewer, stopCode, stopName, null);
			fd.show();
			break;
		default:
			break;
		}
	}
}
