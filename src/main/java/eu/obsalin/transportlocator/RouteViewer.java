/*
 * Reads a departure's details from the intent extras, loads the stored route for them and lists
 * its calls through a StopListAdapter; with no call found it shows a short message and finishes. A
 * route not marked verified is then checked by VerifyRouteTask behind a progress dialog, and the
 * refresh menu item starts RefreshRouteTask the same way. A tap opens the departures of that call;
 * a long press offers stop options, and onTimePicked opens departures at a picked time for the row
 * held in selectedAdapterView and selectedPosition.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Lists the calls of the route that RouteLookupTask found, with their times. The route comes in
 * the extras RouteLookupTask sets and is read back from the database, where the lookup stored it.
 */
public class RouteViewer extends ActionBarActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		PickedTimeListener {
	String service;
	String operator;
	String destination;
	String journey;
	// RFC 3339 departure times from the current stop; either may be null
	String scheduledTime;
	String estimatedTime;
	boolean useEstimate;
	boolean verified;
	boolean isRail;
	// Rail running status of the departure (3 at platform, 4 departed)
	int railStatus;
	// Row of the stop the route was asked from
	int currentStopId;
	// Whether the list holds the whole route with the current stop inside it, rather than starting
	// at the current stop. Rail routes are always whole, as their times count from the first call.
	boolean hasCurrentStop;
	boolean showRelative = false;

	Cursor routeCursor;
	StopListAdapter stopListAdapter;

	// The row whose departures are asked for at a chosen time
	AdapterView selectedAdapterView;
	int selectedPosition;
	/**
	 * onTimePicked calls set on this, so it must hold a Time before a picked time arrives.
	 */
	Time selectedTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_list_layout);

		Intent intent = getIntent();
		currentStopId = intent.getIntExtra("eu.obsalin.STOP_ID", -1);
		service = intent.getStringExtra("eu.obsalin.SERVICE");
		operator = intent.getStringExtra("eu.obsalin.OPERATOR");
		destination = intent.getStringExtra("eu.obsalin.DEST");
		scheduledTime = intent.getStringExtra("eu.obsalin.SCHD");
		estimatedTime = intent.getStringExtra("eu.obsalin.LIVE");
		useEstimate = intent.getBooleanExtra("eu.obsalin.USELIVE", false);
		verified = intent.getBooleanExtra("eu.obsalin.VERIFIED", false);
		journey = intent.getStringExtra("eu.obsalin.JRNY");
		railStatus = intent.getIntExtra("eu.obsalin.JSTAT", 0);
		isRail = intent.getBooleanExtra("eu.obsalin.ISRAIL", false);
		// The preference is read only when the route is not rail.
		hasCurrentStop = isRail || PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("showWholeRoute", false);

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		try {
			// Any failure is only logged, leaving routeCursor null for the check below.
			StopDatabase.open(getApplicationContext());
			routeCursor = queryRoute();
		} catch (Exception e) {
			Log.d("RouteViewer", String.valueOf(e.getMessage()));
		}
		// The adapter needs at least one call to work out the times
		if (routeCursor == null || routeCursor.getCount() == 0) {
			Toast.makeText(this, R.string.message_no_route, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		stopListAdapter = new StopListAdapter(this, this, routeCursor);
		list.setAdapter(stopListAdapter);
		updateRouteInfo();

		// A route matched by time alone is checked against the server
		if (!verified) {
			showDialog(R.id.DIALOG_DOWNLOADING_ROUTE);
			// The time sent is the scheduled one when known, else the live one; the last string is
			// the progress dialog's id, as text.
			new VerifyRouteTask(this, (byte) 0).execute(new String[] { service, operator, destination,
					scheduledTime != null ? scheduledTime : estimatedTime, journey, String.valueOf(R.id.DIALOG_DOWNLOADING_ROUTE) });
		}
	}

	/**
	 * The stored route for the list, as the last lookup or refresh left it.
	 */
	final Cursor queryRoute() throws Exception {
		// Picks the time the same way as the verify and refresh calls.
		return StopDatabase.loadRoute(null, currentStopId, service, operator, destination, scheduledTime != null ? scheduledTime : estimatedTime,
				journey, StopDatabase.defaultRouteId, hasCurrentStop, false, false, null);
	}

	final void updateRouteInfo() {
		// The service goes into the title_route_map format, followed by " - " and the destination.
		setTitle(String.format(getString(R.string.title_route_map), service) + " - " + destination);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Every id gets the same fetching-route progress dialog; showDialog builds it once per id
		// and reuses it.
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.message_fetching_route));
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE, R.string.menu_refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.menu_refresh) {
			return super.onOptionsItemSelected(item);
		}
		showDialog(R.id.DIALOG_DOWNLOADING_ROUTE);
		// Refresh sends the same details as verification, without a dialog id.
		new RefreshRouteTask(this, (byte) 0).execute(new String[] { service, operator, destination,
				scheduledTime != null ? scheduledTime : estimatedTime, journey });
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		openDepartures(parent, position, null);
	}

	@Override
	public final void onTimePicked(Time time, int requestCode) {
		// Opens the departures of the row remembered by the stop options, at the picked time
		selectedTime.set(time);
		openDepartures(selectedAdapterView, selectedPosition, selectedTime.format3339(false));
	}

	private void openDepartures(AdapterView parent, int position, String date) {
		// Columns 0 to 2 of the row's cursor give the stop row, Desc1 and Desc2 for the departures
		// screen.
		Cursor stop = (Cursor) parent.getAdapter().getItem(position);
		Intent intent = new Intent(this, DeparturesListViewer.class);
		intent.putExtra("eu.obsalin.STOP_ID", stop.getInt(0));
		intent.putExtra("eu.obsalin.STOP_NAME", stop.getString(1));
		intent.putExtra("eu.obsalin.STOP_STREET", stop.getString(2));
		// A date string is sent only for a picked time; a plain tap sends none.
		if (date != null) {
			intent.putExtra("eu.obsalin.DATESTR", date);
		}
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		// Route cursor columns: 0 stop row, 1 Desc1, 2 Desc2, 3 LatE6, 4 LngE6, 5 Bearing, 6 Type, 8 Atco
		Cursor stop = (Cursor) parent.getAdapter().getItem(position);
		// A type starting with L gets the pin choice list, any other the stop choices.
		String type = stop.getString(6);
		new AlertDialog.Builder(this).setTitle(stop.getString(1)).setItems(
				getResources().getStringArray(type.charAt(0) == 'L' ? R.array.pinDetailChoices : R.array.stopDetailChoices),
				new StopOptionsClickListener(this, type, parent, v, position, id, stop.getInt(5), stop.getInt(3), stop.getInt(4),
						stop.getInt(0), stop.getString(8), stop.getString(1))).show();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
