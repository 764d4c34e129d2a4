/*
 * Base screen for lists of saved stops, built on a cursor from the subclass's queryStops() and
 * table name from getTableName(). onCreate applies the font theme, binds the list, loads the
 * cursor and titles the screen with its row count. A tap either hands the chosen stop back to a
 * caller (shortcut, ACTION_CHOOSE, ACTION_CHOOSE_B) or opens departures, first resolving parent
 * stops to their child stops. A long press opens a per-stop menu. onTimePicked stores a chosen
 * time and replays a pending tap, and openDepartures passes that date on once. Deleting favourites
 * goes through showDeleteDialog and deleteChecked, then widgets are refreshed.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Abstract activity that provides shared functionality to stop list viewers.
 *
 */
public abstract class StopListViewer extends ActionBarActivity implements ListView.OnItemClickListener, ListView.OnItemLongClickListener, PickedTimeListener {

	/**
	 * Held for the activity's lifetime and closed in onDestroy; replaced through
	 * adapter.changeCursor so the adapter and this field point at the same rows.
	 */
	protected Cursor cursor = null;
	CursorAdapter adapter = null;

	// For 'Delete' dialog
	String[] stopNames = null;
	/**
	 * Filled by showDeleteDialog to the cursor's row count, one entry per row in cursor order, and
	 * handed to the multi-choice dialog.
	 */
	boolean[] checkedStates = null;

	/**
	 * Left null here, so onTimePicked does nothing until this is assigned a Time elsewhere.
	 */
	Time time = null;
	/**
	 * Together with pendingPosition, the row tap that onTimePicked replays once a time is chosen;
	 * the tap is replayed only when the view is set and the position is 0 or more.
	 */
	AdapterView pendingView = null;
	int pendingPosition = -1;
	/**
	 * RFC 3339 text of the picked time, consumed by the next openDepartures call and then cleared.
	 */
	String dateString = null;

	/**
	 * Must return a cursor whose column 0 is the stop id and columns 1 and 2 are name and street,
	 * and which has Desc1, Type, Atco, LatE6, LngE6 and Bearing columns.
	 */
	public abstract Cursor queryStops();
	public abstract String getTableName();


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Retrieve launch options
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String choice = null;
		// Stays 0 when the preference is missing or not a number, so the default theme is kept.
		int whichTheme = 0;
		try {
			choice = String.valueOf(whichTheme);
			choice = preferences.getString("fontSet", choice);
			whichTheme = Integer.parseInt(choice);
		}
		catch (Exception e) {
			Log.d("StopListViewer", "Invalid launch choice string in xml?");
		}

		// Apply chosen launch options
		switch (whichTheme) {
		// setTheme must run before super.onCreate and setContentView or the views are inflated
		// with the old theme; for example a stored "2" selects AppTheme_Large.
		case 1: setTheme(R.style.AppTheme_Med); break;
		case 2: setTheme(R.style.AppTheme_Large); break;
		default: break;
		}

		// End retrieve launch options

		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_list_layout);

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		lv.setDivider(null);
		lv.setSelector(R.drawable.list_selector_background);

		adapter = new StopListViewerAdapter(this, this);
		lv.setAdapter(adapter);

		try {
			cursor = queryStops();
			adapter.changeCursor(cursor);
			int c = cursor.getCount();
			// The row count picks the plural form and the current title is passed as a format
			// argument, so the title becomes the activity label plus the count.
			setTitle(getResources().getQuantityString(R.plurals.stops_list_message, c, getTitle()));
		}
		catch (Exception e) { Log.d("StopListViewer", String.valueOf(e.getMessage())); }

		Intent iIn = getIntent();
		String action = iIn.getAction();
		// When launched to create a home-screen shortcut, the title is replaced so the user knows
		// a tap returns a stop instead of opening it.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			Toast.makeText(this, "Choose a stop for your shortcut", Toast.LENGTH_LONG).show();
			setTitle(R.string.title_choose_for_shortcut);
		}
	}

	protected final void reloadCursor() {
		try {
			// Errors from the query are swallowed, leaving the previous cursor and adapter
			// contents in place.
			cursor = queryStops();
			adapter.changeCursor(cursor);
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * Walks c from its first row, pairing row i with stopIsChecked[i], so the array must follow
	 * the cursor's row order and be at least as long as its row count; column 0 is taken as the
	 * stop id.
	 */
	public final void deleteChecked(Cursor c, boolean stopIsChecked[]) {
		// Delete stops from database
		int stopID;
		boolean updatedWidgets = false;

		c.moveToPosition(-1); // reset cursor to before start
		for (int i = 0; c.moveToNext(); i++) {
			if (stopIsChecked[i]) {
				stopID = c.getInt(0);
				StopDatabase.open(getApplicationContext()); 
				StopDatabase.deleteFavourite(getTableName(), stopID);
				// Widgets are notified once after the loop, and only if at least one stop was
				// removed.
				updatedWidgets = true;
			}
		}

		// Notify any existing widgets
		if (updatedWidgets) notifyWidgets(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView p, View v, int position, long id) {
		Cursor ci = (Cursor) p.getAdapter().getItem(position);

		int stopID = ci.getInt(ci.getColumnIndex("_id"));
		String atco = ci.getString(ci.getColumnIndex("Atco"));
		String stopName = ci.getString(ci.getColumnIndex("Desc1"));
		String type = ci.getString(ci.getColumnIndex("Type"));
		final int latE6 = ci.getInt(ci.getColumnIndex("LatE6"));
		final int lngE6 = ci.getInt(ci.getColumnIndex("LngE6"));
		final int bearing = BalloonOverlayItem.heading(ci.getString(ci.getColumnIndex("Bearing")));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(stopName);
		// A Type whose first character is 'L' gets the pin menu, any other gets the stop menu;
		// Type must therefore be non-empty.
		builder.setItems(
				getResources().getStringArray(
						type.charAt(0) == 'L' ? R.array.pinSelectChoices : R.array.stopSelectChoices),
						new StopItemMenuListener(this, type, p, v, position, id, bearing, latE6, lngE6, stopID, ci, atco, stopName));

		builder.show();
		// Returning true consumes the long press so no item click follows it.
		return true;
	}

	@Override
	public final void onTimePicked(Time time, int tag) {
		// The picked time is copied into the existing Time object, not kept by reference.
		if (this.time != null) {
			this.time.set(time);
			dateString = this.time.format3339(false);
			if (pendingView != null && pendingPosition >= 0) {
				// A null view is passed because onItemClick only uses the adapter view and
				// position.
				onItemClick(pendingView, null, pendingPosition, 0L);
			}
		}
	}

	/**
	 * Handle tap on stop row 
	 */
	@Override
	public void onItemClick(AdapterView p, View v, int position, long id) {
		Cursor c = (Cursor) p.getAdapter().getItem(position);
		int stopID = c.getInt(0);
		String action = getIntent().getAction();

		// The result carries the launch intent, label and icon the launcher needs to build the
		// shortcut; the shortcut opens departures for this stop id.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launch_fav);

			Intent intent = new Intent();		// Empty wrapper intent
			Intent launchTimesIntent = new Intent(this, DeparturesListViewer.class);	// Intent to launch when shortcut clicked
			launchTimesIntent.putExtra("eu.obsalin.STOP_ID", stopID);
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchTimesIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, c.getString(c.getColumnIndex("Desc1")));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

			setResult(RESULT_OK, intent);
			finish();
		}
		else if ("ACTION_CHOOSE".equals(action)) {
			Intent intent = new Intent();
			intent.putExtra("eu.obsalin.STOP_ID", stopID);
			setResult(RESULT_OK, intent);
			finish();
		}
		else if ("ACTION_CHOOSE_B".equals(action)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor ed = prefs.edit();
			// Stored as a long and committed synchronously so the value is written before finish
			// returns control to the caller.
			ed.putLong("selStop", stopID);
			ed.commit();
			finish();
		}
		else {
			boolean inList = false;
			// Only stops whose Type is one of the parent types are checked for child stops; any
			// other stop opens departures directly.
			for (String t : BalloonOverlayItem.parentStopTypes) {
				if (t.equals(cursor.getString(cursor.getColumnIndex("Type")))) {
					inList = true;
					break;
				}
			}

			if (inList) {
				try {
					StopDatabase.open(getApplicationContext());
					Cursor cc = StopDatabase.queryChildStops(stopID);
					switch (cc.getCount()) {

					// No children: the parent stop itself is shown.
					case 0:
						cc.close();
						openDepartures(stopID, c.getString(1), c.getString(2));
						break;

					// Exactly one child: its departures open directly instead of a one-item
					// dialog.
					case 1:
						cc.moveToPosition(0);
						int subStopID = cc.getInt(0);
						openDepartures(subStopID, cc.getString(1), cc.getString(2));
						cc.close();
						break;

					// Two or more children: the user picks from a dialog; cc stays open here
					// because the dialog's adapter reads it, and it is handed to the dismiss
					// listener instead.
					default:
						StopChildAdapter adapter = new StopChildAdapter(this, cc);
						Dialog dia = (new AlertDialog.Builder(this)).setAdapter(adapter, 
								new CursorItemClickListener(this, cc)).create();	// create() and not show() because of ad-hoc onDismiss
						dia.setOnDismissListener(new CursorCloseListener(this, cc));
						dia.show();
						break;
					}
				}
				catch (Exception e) { Log.d("StopListViewer", String.valueOf(e.getMessage())); }
			}
			else {
				openDepartures(stopID, c.getString(1), c.getString(2));
			}
		}
	}

	/**
	 * Open DeparturesViewer Activity after a valid stop has been selected
	 * @param stopID Selected stop id
	 * @param desc Name of selected stop
	 * @param st Street of selected stop
	 */
	final void openDepartures(int stopID, String desc, String st) {
		Intent launchTimes = new Intent(getApplicationContext(), DeparturesListViewer.class);
		launchTimes.putExtra("eu.obsalin.STOP_ID", stopID);
		launchTimes.putExtra("eu.obsalin.STOP_NAME", desc);
		launchTimes.putExtra("eu.obsalin.STOP_STREET", st);
		// The picked date applies to this one launch only; clearing it means later taps open
		// departures without a date.
		if (dateString != null) {
			launchTimes.putExtra("eu.obsalin.DATESTR", dateString);
			dateString = null;
		}
		startActivity(launchTimes);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Listeners are detached and the cursor closed after super.onDestroy, so no tap can reach
		// this activity once it is gone.
		ListView lv = (ListView) findViewById(android.R.id.list);
		if (lv != null) {
			lv.setOnItemClickListener(null);
			lv.setOnItemLongClickListener(null);
		}

		if (cursor != null) {
			cursor.close();
		}
	}


	protected final void showDeleteDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Select favourites to delete").setCancelable(true);
		b.setPositiveButton("Delete", new StopDeleteConfirmListener(this));
		b.setNegativeButton("Cancel", new StopDeleteCancelListener(this));

		// Build list of stop names
		stopNames = new String[cursor.getCount()];
		// All entries start unchecked because a new boolean array defaults to false.
		checkedStates = new boolean[stopNames.length];
		for (int i = 0; i < stopNames.length; i++) {
			// Each row is visited by absolute position, so the cursor's earlier position does not
			// matter.
			cursor.moveToPosition(i);
			int colIndex = cursor.getColumnIndex("Desc1");
			stopNames[i] = cursor.getString(colIndex);
		}

		b.setMultiChoiceItems(stopNames, checkedStates, new MultiChoiceListener(this));
		b.show();
	}

	public static void notifyWidgets(Context context) {
		// An explicit broadcast to the widget provider with the standard update action, so the
		// provider redraws from the changed favourites.
		Intent intent = new Intent(context, WidgetProviderJrny.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		context.sendBroadcast(intent);		
	}
}
