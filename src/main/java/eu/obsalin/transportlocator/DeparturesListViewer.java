package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DeparturesListViewer extends ActionBarActivity
		implements AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener, TabHost.OnTabChangeListener {
	static final DepartureSorter routeOrderSort = new RouteOrderComparator();
	static final DepartureSorter nameSort = new NameSortOrder();
	static final DepartureSorter platformSort = new PlatformSortOrder();
	static final DepartureSorter timeSort = new TimeSortOrder();
	static final DepartureSorter expectedTimeSort = new SecondaryTimeSortOrder();

	List<BoardDeparture> departures; //List of departures
	ArrayAdapter listAdapter;
	BaseExpandableListAdapter groupAdapter;
	Dialog dialog; //displayed dialog

	// Code of the current stop, if it has one
	String atcoCode;
	
	//Current selected tab
	String tabTag = "dep";
	//Database row of the current stop
	int rowId;
	String tripId;

	// Line filter requested by the caller
	String lineFilter;

	// Map of filters for Lines serving this stop
	HashMap lineFilters;

	/**
	 * Columns are read by index, in this order: 0 Atco, 1 LatE6, 2 LngE6, 3 Desc1, 4 Desc2, 5
	 * rowid.
	 */
	public static final String[] STOP_COLUMNS = new String[] { "Atco",
			"LatE6", "LngE6", "Desc1", "Desc2", "rowid" };

	// Current Stop name
	String stopName;
	String stopStreet;
	int stopLatitudeE6;
	int stopLongitudeE6;

	String authTag;

	// Time of the report
	Time now = new Time();

	// Time for which departures are reported
	Time requestTime = new Time();
	String requestedDate;
	/**
	 * The zone is taken from requestTime when it is constructed and is used to display a requested
	 * date.
	 */
	String timeZone = requestTime.timezone;

	boolean railMode;
	boolean undergroundStop;

	// Live times mode: 0=live times shown, 1=live times hidden
	int liveMode = 0;

	int routeViewerMode = 0;

	// Retrieval task
	DeparturesFetchTask loadTask;
	
	/**
	 * Measured with elapsedRealtime in ms; 0 means no refresh has happened yet.
	 */
	long lastRefreshTime = 0;

	// Whether the current view is grouped by route or being sorted by time
	boolean groupByLine = false;
	boolean routeDialogShown = false;
	boolean showOperator = false;
	
	//Current sort order for grouped departures
	int sortIndex = 0;
	//Static definition of grouped sort comparators
	static DepartureSorter[] sortComparators = new DepartureSorter[]{timeSort, expectedTimeSort, nameSort, platformSort};
	//Matching sort groupability
	static boolean[] groupedSorts = new boolean[]{false, false, true, true};

	/**
	 * Lists the times of up to two further departures of a group.
	 * 
	 * @param group the index of the group
	 * @return the joined departure times
	 */
	CharSequence describeLaterDepartures(int group) {
		// Only the later departures of the group are listed; the first one, at groupStarts[group],
		// is skipped. With groupStarts from the latest sort, a group starting at 10 whose next
		// group starts at 15 has its end capped to 13, giving "d11 and d12". A two-entry group
		// gives "d11" alone, and a one-entry group gives an empty result.
		int start = groupStarts[group];
		int end;
		if (groupCount > group + 1) {
			end = groupStarts[group + 1];
		} else {
			end = departures.size();
		}
		if (end - start > 3) {
			end = start + 3;
		}
		StringBuilder builder = new StringBuilder();
		if (start + 1 < end) {
			builder.append(describeDeparture(departures.get(start + 1), null));
		}
		// This loop only runs when the cap leaves more than two later entries. With the cap at
		// three it never adds anything, so at most two times are joined by " and ".
		for (int index = start + 2; index < end - 1; index++) {
			builder.append(", ").append(describeDeparture(departures.get(index), null));
		}
		if (start + 2 < end) {
			builder.append(" and ").append(describeDeparture(departures.get(end - 1), null));
		}
		return builder;
	}

	/**
	 * Parses a departures report into the departure, incident and callback lists.
	 * 
	 * @param source the report to parse
	 */
	void parseDepartures(InputSource source) {
		try {
			// The handler fills new lists, which replace allDepartures, incidents and
			// pendingCallbacks only after a complete parse. If parsing fails, the lists and the
			// report time are left unchanged.
			List<BoardDeparture> parsedDepartures = new ArrayList<BoardDeparture>();
			List<ServiceStatus> parsedIncidents = new ArrayList<ServiceStatus>();
			List<ResumeCallback> parsedCallbacks = new ArrayList<ResumeCallback>();
			DeparturesXmlHandler handler = new DeparturesXmlHandler(parsedDepartures, parsedIncidents, parsedCallbacks);
			XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			try {
				// Do not resolve external entities
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// The handler matches local names
				xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
			} catch (Exception e) {
				// Features not supported by this parser
			}
			xmlReader.setContentHandler(handler);
			xmlReader.parse(source);
			// The report time is taken only after a complete parse.
			allDepartures = parsedDepartures;
			incidents = parsedIncidents;
			pendingCallbacks = parsedCallbacks;
			now = handler.getReportTime();
		} catch (Exception e) {
			// Ignore malformed reports
		}
	}

	/**
	 * Converts density-independent pixels to real pixels.
	 * 
	 * @param dp
	 */
	private int dpToPixels(float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		// Example: 6 dp at a density of 2.625 gives 15.75 + 0.5, which truncates to 16 px.
		return (int) (dp * scale + 0.5f); // Round to the nearest pixel
	}
	
	final String describeDeparture(final BoardDeparture departure, final String text) {
		String description = "";
		if (departure.expected != null) {
			// Integer division truncates toward zero: 59.9 minutes gives 59, and 135 minutes gives
			// "2h 15 m". Zero or negative values are shown as "now". The text is prepended as it
			// stands, so it needs its own trailing separator.
			int minutesToDeparture = (int) (((departure.expected != null ? departure.expected.toMillis(false) : departure.scheduled.toMillis(false)) - now.toMillis(false)) / 60000);
			if (minutesToDeparture > 59) {
				int hours = minutesToDeparture / 60;
				int mins = minutesToDeparture % 60;
				description = (text != null ? text + "in " : "") + hours + "h " + mins + " m";
				
			} else if (minutesToDeparture > 0) {
				description = (text != null ? text + "in " : "") + minutesToDeparture + " min";	
			
			} else {
				description = (text != null ? text + "due " : ""  )+ "now";	
			
			}
		} else {
			// Without a live time, the scheduled time is shown as HH:MM. With neither time the
			// result is an empty string.
			if (departure.scheduled != null) {
				description = (text != null ? text + "at " : "") + departure.scheduled.format("%H:%M");	
			
			}
		}
		
		return description;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dep_menu, menu);
		
		// if this is the free version offer an update option
		if (getString(R.string.authtag_a).equals(authTag)) {
			menu.findItem(R.id.menu_subscribe).setVisible(true);
		} else {
			menu.findItem(R.id.menu_subscribe).setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		SharedPreferences prefs;

		switch (item.getItemId()) {
		case R.id.menu_refresh:
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED || loadTask.isCancelled()) {
				// A fetch starts only when no task is running. A requested date, or a refresh
				// within the last 30000 ms (30 s), runs a DelayTask instead of fetching.
				if (requestedDate != null || !(lastRefreshTime < SystemClock.elapsedRealtime() - 30000)) {
					// Here we protect against refresh loops etc.
					new DelayTask(this).execute();

				} else {
					loadTask = new DeparturesFetchTask(this);
					loadTask.execute(new String[] { atcoCode, String.valueOf(liveMode), authTag, requestTime.format3339(false), tripId });
				}
			}
			break;

		case R.id.menu_subscribe:
			Intent intent = new Intent(this, Preferences.class);
			intent.setAction("ACTION_BUY");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			
			break;

		case R.id.menu_add_to_favourites:
			try {
				// Get DB and add the stop to favourites
				StopDatabase.open(getApplicationContext());
				StopDatabase.addFavourite(rowId);
	
				FavouritesListViewer.markModified();
				Toast.makeText(this, R.string.message_favourite_added, Toast.LENGTH_SHORT).
				show();

			} catch (Throwable e) {
				Toast.makeText(this, R.string.message_unknown, Toast.LENGTH_SHORT).
				show();
			}
			
			break;

		case R.id.menu_change_sort:
			if (railMode) {
				// individual sort modes for rail
				showDialog(R.id.DIALOG_CHANGE_DEP_SORT_RAIL);
				break;
			}
			
			// The grouping choice is saved as "bsort" and read back by onCreate for non-rail
			// stops. Sorting runs before the adapters refresh so the group starts match the new
			// order.
			groupByLine = !groupByLine;
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("bsort", groupByLine);
			editor.commit();
			
			sortDepartures();
			refreshAdapters();
			break;

		case R.id.menu_show_operator:
			// Saved as "showOperator" and read back at the start of onCreate.
			showOperator = !showOperator;
			refreshViews(null);
			
			prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("showOperator", showOperator);
			edit.commit();
			
			break;

		case R.id.menu_define_filter:
			if (lineFilters.isEmpty()) {
				Toast.makeText(this, R.string.message_no_lines, Toast.LENGTH_SHORT).
				show();
				
			} else {
				showLineFilterDialog();
			}
			
			break;

		case R.id.menu_launch_preferences:
			startActivity(new Intent(getBaseContext(), Preferences.class));
			break;

		case R.id.menu_give_feedback:
			new FeedbackDialog(DeparturesListViewer.this, atcoCode, stopStreet, null).show();
			break;

		default:
			handled = false;
		}
		
		return handled;
	}

	private void showLineFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.text_select_to_show);
		CharSequence[] items = new CharSequence[lineFilters.size()];
		boolean[] selected = new boolean[lineFilters.size()];
		int i = 0;

		// Sort the lines by name before showing
		TreeMap lineFiltersSorted = new TreeMap(lineFilters);
		// The TreeMap orders the lines by key. items and selected are filled in that same order,
		// so each dialog index matches items[i] passed to the save listeners.
		Iterator iterator = lineFiltersSorted.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Boolean> e = (Map.Entry<String, Boolean>) iterator.next();
			items[i] = (e.getKey());
			selected[i] = (e.getValue());
			i++;

		}

		builder.setMultiChoiceItems(items, selected,
				new MultiChoiceNoOpListener(this));
		builder.setPositiveButton(R.string.option_save, new SaveSelectionListener(this, items));
		builder.setNeutralButton(R.string.option_apply, new SaveSelectionDismissListener(this, items));
		builder.setNegativeButton(R.string.option_cancel, new CancelClickListener(this));
		
		builder.create().show();
	}

	/**
	 * Called when an alert button is clicked.
	 * 
	 * @param v
	 *            the button pressed
	 */
	public void onAlertButtonClicked(View v) {
		showDialog(R.id.DIALOG_LINE_STATUS_DETAIL);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case R.id.DIALOG_DOWNLOADING_ROUTE: {
			dialog = ProgressDialog.show(this, "", getResources().getString(
					R.string.message_fetching_route), false);
			break;
		}

		case R.id.DIALOG_DOWNLOADING: {
			dialog = ProgressDialog.show(this, "", getResources().getString(R.string.message_fetching_departures), false);
			break;
		}

		case R.id.DIALOG_CONNECTION_PROBLEM: {
			dialog = new AlertDialog.Builder(DeparturesListViewer.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_warning)
					.setMessage(
							R.string.message_no_internet)
					.setPositiveButton(R.string.option_check_settings,
							new WirelessSettingsListener(this))
					.setNegativeButton(R.string.option_cancel,
							null).create();
			break;
		}
		
		case R.id.DIALOG_NO_LOCATION: {
			dialog = new AlertDialog.Builder(DeparturesListViewer.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_warning)
					.setMessage(
							R.string.message_no_location)
					.setPositiveButton(R.string.option_check_settings,
							new NoLocationListener(this))
					.setNegativeButton(R.string.option_cancel,
							null).create();
			break;
		}

		// Managed dialogs are created once per id, so this list reflects the incidents present
		// when the dialog is first shown. Line "S" marks a station incident. A single incident is
		// shown as a plain message, and any other count as a list.
		case R.id.DIALOG_LINE_STATUS_DETAIL: {
			String[] incidentList = new String[incidents.size()];
			int count = 0;

			// Display available status information if any services affected
			Iterator iterator = incidents.iterator();
			while (iterator.hasNext()) {
				ServiceStatus status = (ServiceStatus) iterator.next();
				incidentList[count++] = status.line.equals("S") ? String
						.format(getResources().getString(
								R.string.text_incident_station),
								status.status,
								status.description) : String
						.format(getResources().getString(
								R.string.text_incident_line),
								LineStyles.lineNames.get(status.line),
								status.status,
								status.description);
			}

			ListView incidentView = new ListView(this);
			ArrayAdapter listAdapter = new ArrayAdapter(this, R.layout.incident_alert_list_item, R.id.incidentText, incidentList);
			incidentView.setAdapter(listAdapter);

			AlertDialog.Builder warningDialogBuilder = new AlertDialog.Builder(
					DeparturesListViewer.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_attention)
					.setNegativeButton(R.string.option_ok, null);

            if (incidentList.length == 1) {
                warningDialogBuilder.setMessage(incidentList[0]);

            } else {
                warningDialogBuilder.setView(incidentView);

            }

			dialog = warningDialogBuilder.create();
			break;
		}

		case R.id.DIALOG_CHANGE_DEP_SORT_RAIL: {
			String[] items = getResources().getStringArray(R.array.departureSortOptions);
			String[] keys = getResources().getStringArray(R.array.departureSortOptionValues);
			int currentIndex = 0;
			// The keys must parse as integers. When none matches sortIndex, the last option is
			// preselected.
			while (currentIndex < keys.length && this.sortIndex != Integer.parseInt(keys[currentIndex])) {
				currentIndex ++;
			}

			if (currentIndex == keys.length) {
				currentIndex  = keys.length - 1;
			}
			
			dialog = new AlertDialog.Builder(this).setTitle(R.string.message_choose_tracking_interval).setSingleChoiceItems(items, currentIndex,
				new SortOptionListener(this, keys)).create();
			
			break;
		}

		default: {
			dialog = new AlertDialog.Builder(DeparturesListViewer.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_warning)
					.setMessage(
							R.string.message_unknown)
					.setPositiveButton(R.string.option_check_settings,
							new WirelessSettingsListener(this))
					.setNegativeButton(R.string.option_retry, null).create();
		}
		}

		return dialog;
	}

	public void onLiveTimesClicked(View v) {
		// A checked box means live times are shown (mode 0).
		if (((CheckBox) v).isChecked()) {
			liveMode = 0;
		} else {
			liveMode = 1;
		}

		// only retrieve the live data if no specific date was requested
		if (requestedDate == null) {
			// Only stops whose code starts with 490, and underground stops, refetch. Other stops
			// just redraw with the data already held.
			if (atcoCode.startsWith("490") || undergroundStop) {
				loadTask = new DeparturesFetchTask(this);
				loadTask.execute(new String[] { atcoCode, String.valueOf(liveMode), authTag, requestTime.format3339(false), tripId });
				
			} else {
				refreshViews(null);
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The snapshot is restored in onCreate through applyTo, which skips the database lookup
		// and the initial fetch.
		return new ViewerSnapshot(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Retrieve basic user preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		int themeChoice;
		//Check if the user has modified the screen theme choice
		try {
			// A non-numeric fontSet falls back to 0. Values other than 1 and 2 keep the default
			// theme.
			themeChoice = Integer.parseInt(prefs.getString("fontSet", String.valueOf(0)));
			
		} catch (Exception e) {
			themeChoice = 0;
			
			Log.d( "DeparturesListViewer", "Invalid launch choice string in xml?");
		}

		// The theme is set before super.onCreate and before any content view, so the chosen style
		// applies to this activity.
		switch (themeChoice) {
		case 1:
			setTheme(R.style.AppTheme_Med);
			break;
		
		case 2:
			setTheme(R.style.AppTheme_Large);
			break;
		
		default:
			break;
		}
		
		// Delegate to super class
		super.onCreate(savedInstanceState);
		
		try {
			// Retrieve operator preference
			showOperator = prefs.getBoolean("showOperator", showOperator);
			
		} catch (Exception e) {
			// Set to default if unavailable
			Log.d( "DeparturesListViewer", "Invalid launch choice string in xml?");

		}

		ViewerSnapshot saved = (ViewerSnapshot) getLastNonConfigurationInstance();
		if (saved != null) {
			saved.applyTo(this);
			
			// set up the list adapters
			listAdapter =  railMode ? new RailDepartureListAdapter(this, this, departures) : new DepartureListAdapter(this, this, departures); 
			// New adapters are built against this instance and the restored departures list.
			groupAdapter = railMode ? new RailDepartureExpandableAdapter(this) : new DepartureExpandableAdapter(this); 
			
			// construct the ui views
			setupViews(railMode);

			// Show the UI
			refreshViews(null);

		} else {
			// no stored data object therefore create the required structures
			allDepartures = new ArrayList<BoardDeparture>();
			departures = new ArrayList<BoardDeparture>();
			requestedDate = getIntent().getStringExtra("eu.obsalin.DATESTR");
			// -1 means no row was supplied, and the stop is then looked up by the ATCO code extra.
			rowId = getIntent().getIntExtra("eu.obsalin.STOP_ID", -1);
			stopName = getIntent().getStringExtra("eu.obsalin.STOP_NAME");
			stopStreet = getIntent().getStringExtra("eu.obsalin.STOP_STREET");
			
			lineFilter = getIntent().getStringExtra("eu.obsalin.FILTER");
			
			// An ACTION of 0 opens the departures tab; any other value opens arrivals.
			switch (getIntent().getIntExtra("eu.obsalin.ACTION", 0)) {
			case 0: tabTag = "dep"; break;
			default: tabTag = "arr"; break;
			}
			
			// Open the Database and read details of the requested stop
			StopDatabase.open(getApplicationContext());
			try {
				// Look up by row if one was supplied
				Cursor c;
				// When the database has the stop, its code, position, names and row replace the
				// values from the intent.
				if (rowId >= 0) {
					c = StopDatabase.queryStop(rowId, STOP_COLUMNS);
				
				} else {
					// Otherwise look up by the ATCO code of the stop
					atcoCode = getIntent().getStringExtra("eu.obsalin.ATCO_CODE");
					c = StopDatabase.queryStop(atcoCode, STOP_COLUMNS);
				}

				// If the stop is known to the database
				if (c.moveToFirst()) {
					// Retrieve the stop details for the named stop
					atcoCode = c.getString(0);
					stopLatitudeE6 = c.getInt(1);
					stopLongitudeE6 = c.getInt(2);
					stopName = c.getString(3);
					stopStreet = c.getString(4);

					// retrieve the row of the stop
					rowId = c.getInt(5);
				}
				
				c.close();

			} catch (Exception e) {
				// Ignore and implement default if no stop is found
				Log.d( "DeparturesListViewer", String.valueOf(e.getMessage()));
			}
			
			// Without a stop code the activity finishes, and none of the setup below runs.
			if (atcoCode == null) {
				Toast.makeText(this, "No stop for widget - please correct", Toast.LENGTH_SHORT).
				show();
				
				finish();
			
			} else {
				if (atcoCode.startsWith("910")) {
					// Codes starting with 910 select rail mode, with the sort restored from
					// "rsort". Other stops restore the "bsort" grouping.
					railMode = true;
					//If rail mode, restore last selected sort from preferences
					this.sortIndex = prefs.getInt("rsort", this.sortIndex);
					// set up the list adapters
					listAdapter = new RailDepartureListAdapter(this, this, departures);
					groupAdapter = new RailDepartureExpandableAdapter(this);
					
				} else {
					//Bus view mode
					this.groupByLine = prefs.getBoolean("bsort", this.groupByLine); 
					listAdapter = new DepartureListAdapter(this, this, departures);
					groupAdapter = new DepartureExpandableAdapter(this);
				}
				
				// Underground departures are always shown grouped
				if (atcoCode.startsWith("ZZLU", 4)) {
					// This runs after the "bsort" preference has been read, so underground stops
					// are grouped regardless of that preference.
					groupByLine = true;
					undergroundStop = true;
				}
				
				// Start the background startup task
				new RoutePreloadTask(this).execute();
				
				lineFilters = new HashMap<String, Boolean>();
				// When the caller requested a line, only that line is enabled and all stored lines
				// are disabled. Otherwise each stored line keeps its saved flag from column 1.
				if (lineFilter != null) {
					// place a filter on the required lines
					lineFilters.put(lineFilter, true);
				}
				
				try {
					// Retrieve from DB the lines that were serving stop last
					// time
					Cursor cursor = StopDatabase.queryLines(rowId);
					while (cursor.moveToNext()) {
						lineFilters.put(cursor.getString(0), lineFilter != null ? cursor.getString(0).equals(lineFilter) : cursor.getInt(1) == 1);
					}
					
					cursor.close();

				} catch (Exception e) {
					Log.d( "DeparturesListViewer", "Error reading lines for stop");

				}

				// Choose the authorisation tag from the ad-free status
				int adFreeStatus = Preferences.getAdFreeStatus(getApplicationContext(), false);

				// Statuses below 4 select authtag_a, exactly 4 selects authtag_x, and anything
				// above 4 selects authtag_b.
				authTag = adFreeStatus >= 4 ? (adFreeStatus == 4 ? getString(R.string.authtag_x) : getString(R.string.authtag_b)) : getString(R.string.authtag_a);

				// Start an update to retrieve the buses for the requested stop
				if (lastRefreshTime == 0) {
					// The first fetch uses the requested date if one was given, otherwise the
					// current request time.
					loadTask = new DeparturesFetchTask(this);
					loadTask.execute(new String[] { atcoCode, String.valueOf(liveMode), authTag,
							requestedDate == null ? requestTime.format3339(false) : requestedDate, tripId });

				} else {
					if (lastRefreshTime < SystemClock.elapsedRealtime() - 30000 && requestedDate == null) {
						loadTask = new DeparturesFetchTask(this);
						loadTask.execute(new String[] { atcoCode, String.valueOf(liveMode), authTag, requestTime.format3339(false), tripId });
					}
				}
			
				setupViews(railMode);
			}
		}
	}

	/**
	 * Returns the view for a tab indicator.
	 * 
	 * @param label the text of the label
	 * 
	 * @return the view to use
	 */
	private View createTabIndicator(String label) {
		// Creates a view based on a template and sets the required label
		View tabView = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView text = (TextView) tabView.findViewById(R.id.tabsText);
		text.setText(label);
		return tabView;
	}

	@Override
	public void onTabChanged(String tabId) {
		// check for a real change of selected tab
		if (!tabId.equals(tabTag)) {
			tabTag = tabId;
			loadTask = new DeparturesFetchTask(this);
			loadTask.execute(new String[] { atcoCode, String.valueOf(liveMode), authTag, requestedDate == null ? requestTime.format3339(false) : requestedDate, tripId });
			
		}
	}

	private void setupViews(boolean tabs) {
		// show tabs where requested, otherwise display content directly
		if (tabs) {
			// Load the layout based on a template file
			setContentView(R.layout.departure_board_tabbed);
			TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
			tabHost.setup();
			
			// Departures list
			TabHost.TabSpec dep = tabHost.newTabSpec("dep").setIndicator(createTabIndicator("Departures")).setContent(R.id.realtabcontent);
			TabHost.TabSpec arr = tabHost.newTabSpec("arr").setIndicator(createTabIndicator("Arrivals")).setContent(R.id.realtabcontent);
			
			String tabContent = tabTag;
			
			tabHost.addTab(dep);
			tabHost.addTab(arr);
			// The tab tags "dep" and "arr" must match the values tabTag can hold. The current tab
			// is selected before the listener is attached, so the initial selection does not start
			// a fetch.
			tabHost.setCurrentTabByTag(tabContent);
			tabHost.setOnTabChangedListener(this);
		
		} else {
			setContentView(R.layout.departure_board_layout);
		
		}

		// attach list adapters to the ui elements
		ListView listView = (ListView) findViewById(R.id.departures_listview);
		listView.setOnItemClickListener(this);

		ExpandableListView expView = (ExpandableListView) findViewById(R.id.departures_exp_listview);
		expView.setOnChildClickListener(this);

		//Set the expanding list indicator based on the screen size
		DisplayMetrics dMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);

		// The indicator sits between 46 dp and 6 dp from the right edge. At 1080 px wide and
		// density 3, that is 942 to 1062.
		int leftRight[] = new int[] { dMetrics.widthPixels - dpToPixels(46), dMetrics.widthPixels - dpToPixels(6) };
		// Relative bounds are used from API 18 on; older versions take absolute bounds.
		if (Build.VERSION.SDK_INT < 18) {
            expView.setIndicatorBounds(leftRight[0], leftRight[1]);
        
		} else {
			expView.setIndicatorBoundsRelative(leftRight[0], leftRight[1]);
			
		}
		
		listView.setAdapter(listAdapter);
		expView.setAdapter(groupAdapter);
	
		toggleListViews(listView, expView, groupByLine);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// Retrieved a deep link
			handleDeepLink(intent.getData());

		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// Retrieved a search request
			String query = intent.getStringExtra(SearchManager.QUERY);
			Uri uri = Uri
					.parse("content://"
							+ getString(R.string.search_authority)
							+ "/rail/search_suggest_query?limit=50");
			// The "?" selection is bound to the query text, and results are capped at 50 by the
			// URI. A cursor with results is passed to the click listener, so it stays open here.
			Cursor cursor = getContentResolver().query(uri, null, "?",	new String[] { query }, null);
			if (cursor != null && cursor.getCount() > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final int qty = cursor.getCount();
				builder.setTitle(getResources().getQuantityString(
						R.plurals.search_results, qty, qty, query));

				ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
				while (cursor.moveToNext()) {
					HashMap<String, String> entry = new HashMap<String, String>();
					entry.put("MTCH", cursor.getString(1));
					entry.put("ADDR", cursor.getString(2));
					entries.add(entry);
				}

				builder.setAdapter(
						new SimpleAdapter(this, entries,
								R.layout.address_search_result, new String[] {
										"MTCH", "ADDR" }, new int[] {
										R.id.match, R.id.address }),
						new StationSearchResultClickListener(this, cursor));
				builder.create().show();

			} else {
				// No results for query
				if (cursor != null) cursor.close();
				new AlertDialog.Builder(DeparturesListViewer.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(getString(R.string.no_results, query))
						.setMessage(getString(R.string.no_results, query))
						.setPositiveButton(R.string.option_check_settings,
								new WirelessSettingsListener(this))
						.setNegativeButton(R.string.option_cancel,
								null).create().show();
			}
		}
	}

	void handleDeepLink(Uri data) {
		// Segments starting with R or S carry a row number after the first character. X clears the
		// trip, and any other segment is ignored.
		String key = data.getLastPathSegment();
		if (key.startsWith("R", 0) || key
				.startsWith("S", 0)) {
			// remember current trip, if there is one
			StopDatabase.open(getApplicationContext());
			
			try {
				// If the lookup or parse throws, tripId keeps its previous value and the fetch
				// below still runs.
				tripId = StopDatabase.atcoForRow(Integer.valueOf(key.substring(1)));
				
				// update the history in the database to record the current train
				// reference
				ArrayList<String> trips = new ArrayList<String>();
				trips.add(tripId);
				StopDatabase.saveTrips(rowId, trips);
				
			} catch (Exception e) {
				Log.d( "DeparturesListViewer", String.valueOf(e.getMessage()));

			}
			
			loadTask = new DeparturesFetchTask(this);
			loadTask.execute(new String[] { atcoCode, String.valueOf(liveMode), authTag,
					requestTime.format3339(false), tripId });

		} else if (key.startsWith("X", 0)) {
			// clear the current trip
			tripId = null;

			// remove history from the database
			StopDatabase.open(getApplicationContext());
			try {
				StopDatabase.clearTrip(rowId);

			} catch (Exception e) {
				Log.d( "DeparturesListViewer", String.valueOf(e.getMessage()));

			}
			// Start an update to retrieve the buses for the requested stop
			loadTask = new DeparturesFetchTask(this);
			loadTask.execute(new String[] { atcoCode, String.valueOf(liveMode), authTag,
					requestTime.format3339(false), tripId });
			
		}
	}

	private static void toggleListViews(View listView, View expView, boolean switchStatus) {
		if (switchStatus) {
			listView.setVisibility(View.GONE);
			expView.setVisibility(View.VISIBLE);
		
		} else {
			listView.setVisibility(View.VISIBLE);
			expView.setVisibility(View.GONE);
		
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// If the route dialog has been displayed and not yet completed, remove
		// it
		if (routeDialogShown) {
			try {
				removeDialog(R.id.DIALOG_DOWNLOADING_ROUTE);
				
			} catch (Exception e) {
				// Ignore garbage
			}
			
			try {
				removeDialog(R.id.DIALOG_DOWNLOADING);
				
			} catch (Exception e) {
				// Ignore garbage
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The child id is passed on as the position, so expandable adapters must use the index
		// into departures as each child's id.
		onItemClick(parent, v, (int) id, id);

		//Returns success of the operation
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Guard against clicks on sub views
		if (position < departures.size()) {
			BoardDeparture departure = departures.get(position);

			String tripCode = departure.tripCode;
			String line = departure.service; //Line must be an attribute of this table
			String operator = departure.operator;
			String destination = departure.destination; //Requested destination needed to ensure correct journey segment shown

			String slc = null;
			if (departure.scheduled != null ) {
				slc = departure.scheduled.format3339(false);
			}

			String lc = null;
			if (departure.expected != null) {
				lc = departure.expected.format3339(false);
			}

			// Force refresh if in live mode and there is a live time, or otherwise if there is only a live time for this journey
			boolean forceRefresh = (liveMode == 0 && departure.expected != null) || (liveMode != 0 && departure.scheduled == null && departure.expected != null);
			
			showDialog(R.id.DIALOG_DOWNLOADING_ROUTE);

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean showWholeRoute = false;
			//Check if the user has chosen to show the whole route
			try {
				showWholeRoute = prefs.getBoolean("showWholeRoute", false);

			} catch (Exception e) {
				Log.d( "DeparturesListViewer", "Invalid launch choice string in xml?");

			}

			try {
				// A non-numeric preference keeps the previous routeViewerMode instead of resetting
				// it.
				this.routeViewerMode = Integer.parseInt(prefs.getString("routeViewerPref", String.valueOf(this.routeViewerMode)));
			
			} catch (Exception e) {
				Log.d( "DeparturesListViewer", "Invalid routeViewerPref string in xml?");
			}
			
			boolean useCache = true;
			//Check if the user has chosen to cache routes
			try {
				useCache = prefs.getBoolean("cacheRoutes", true);
			
			} catch (Exception e) {
				Log.d( "DeparturesListViewer", "Invalid routeViewerPref string in xml?");
			}

        	RouteLookupTask task = new RouteLookupTask(this);
			// The eleven strings are read by position, so this order must match what
			// RouteLookupTask expects. The flags are passed as "true"/"false" text; the forced
			// refresh also selects the live time for the route.
			task.execute(new String[] { line, operator, destination, slc, lc, tripCode, authTag, String.valueOf(showWholeRoute), String.valueOf(forceRefresh), String.valueOf(forceRefresh), String.valueOf(departure.status) });
		}
	}
	
	protected final void runPendingCallbacks() {
		// Show any pending dialogs on the pending list
		if (pendingCallbacks != null) {
			for (ResumeCallback callback : pendingCallbacks) {
				// Callbacks are not shown while the activity is finishing.
				if (callback.shouldShow(this) && !isFinishing()) {
					callback.show(this);
				}
			}
		}
	}
	
	protected final void refreshViews(Exception e) {
		// Retrieve the ad manager
		AdManager adNetwork = AdManager.getInstance();
		
		// Run any pending dialogs
		runPendingCallbacks();
			
		// Create banner ad only if user is in the free category
		if (getString(R.string.authtag_a).equals(authTag)) {
			// Create a location for the ad request based on the location of the selected stop
			Location stopLocation = new Location("gps");
			// E6 values are degrees times a million, so 51507400 becomes 51.5074.
			stopLocation.setLatitude(stopLatitudeE6 * 1E-6);
			stopLocation.setLongitude(stopLongitudeE6 * 1E-6);
	    	adNetwork.placeAd(this, (ViewGroup) findViewById(R.id.bannerAdArea), stopLocation);
	    }
		
		// show the time of the current refresh depending on whether a date was supplied
		TextView headerTextView = (TextView) findViewById(R.id.asAtText);
		if (requestedDate == null) {
			// Any false value means at least one line is hidden, which selects the "filter
			// applied" header.
			if (!lineFilters.containsValue(false) && tripId == null) {
				headerTextView.setText(getResources().getString(
						tabTag.equals("dep") ? R.string.text_departures_board : R.string.text_arrivals_board) + now.format(" @ %H:%M"));
			
			} else if (tripId == null) {
				// if the line filter has been applied, note that this has been done
				headerTextView.setText(now.format(" @ %H:%M ") + getResources().getString(R.string.text_filter_applied));

			} else {
				// If currently viewing a train
				StopDatabase.open(getApplicationContext());
				
				try {
					Cursor stopCursor = StopDatabase.queryStop(tripId, STOP_COLUMNS);
					if (stopCursor.moveToFirst()) {
						// Column 4 of STOP_COLUMNS (Desc2) of the stop found for the trip fills
						// the header text.
						String subtext = String.format(
								getResources().getString(tabTag.equals("dep") ? R.string.text_for : R.string.text_via),
								now.format(" @ %H:%M "), stopCursor.getString(4));
						
						headerTextView.setText(subtext);
					}
					
					stopCursor.close();
					
				} catch (Exception e1) {
					Log.d("DeparturesListViewer", String.valueOf(e1.getMessage()));
				}
			}
		} else {
			// if showing times other than the current period
			Time displayDate = new Time();
			try {
				displayDate.parse3339(requestedDate);
				// The requested date is shown in the zone captured when requestTime was
				// constructed. If it does not parse, the raw string is shown instead.
				displayDate.switchTimezone(timeZone);
				headerTextView.setText(getResources().getString(R.string.text_departures_for) + displayDate.format(" %d/%m %H:%M"));

			} catch (Exception e1) {
				headerTextView.setText(getResources().getString(R.string.text_departures_for) + requestedDate);
			}
				
		}

		TextView textView = (TextView) findViewById(R.id.text);
		if (e != null) {
			// Check if a dialog should be spawned
			if (!isFinishing()) {
				// On a failed fetch the report time is set to now, so the header shows when the
				// attempt was made.
				now.setToNow();
				showDialog(R.id.DIALOG_CONNECTION_PROBLEM);
				textView.setText(R.string.message_unable_to_get_departures);
				textView.setVisibility(View.VISIBLE);
			}
			
		} else {
			// Filtering must come before sorting, because both sorts and the group starts work on
			// the filtered list.
			filterDepartures();
			//Setup logic for displaying alternate layouts of the departures list 
			TextView footerTextView = (TextView) findViewById(R.id.credits);
			if (railMode) {
				// Rail mode has no mode switch
				findViewById(R.id.modeSwitch).setVisibility(View.GONE);

				sortGroupedDepartures();
				//Rail stations have departures board
    			footerTextView.setText(R.string.text_by_network_rail);
    			footerTextView.setMovementMethod(LinkMovementMethod.getInstance());

    		} else {
    			sortDepartures();
    		}
			
			refreshAdapters();

			// A flat list is used only when the view is not grouped by line and the sort is not a
			// grouping one. Any other case uses the expandable adapter.
			if (!groupByLine && !groupedSorts[sortIndex]) {
				listAdapter.notifyDataSetChanged();
				
			} else {
				groupAdapter.notifyDataSetChanged();
				
			}
			
			if (departures != null && departures.isEmpty()) {
				// if there are no departures
				// look for bus station disruptions if app is showing departures
				String incidentTag = null;
				if (incidents != null && !incidents.isEmpty()) {
					Iterator iterator = incidents.iterator();
					
					while (iterator.hasNext()) {
						ServiceStatus service = (ServiceStatus) iterator.next();
						
						// bus station incidents are coded with line "S"
						if ((service.line).equals("S")) {
							incidentTag = String.format(getResources().getString(R.string.text_incident_station), service.status, service.description);
							break;
						}
					}
				}
				
				if (incidentTag != null) {
					// display news of any bus station incidents
					textView.setText(incidentTag);
					
				} else {
					textView.setText(R.string.message_no_departures);
				}

				textView.setVisibility(View.VISIBLE);
				
			} else {
				// The refresh timer is reset only when departures were shown, so an empty result
				// does not hold off the next refresh for 30 s.
				textView.setVisibility(View.GONE);
				
				// reset the app internal refresh timer
				lastRefreshTime = SystemClock.elapsedRealtime();
			}
			
			// Display alert button if service alerts are known
			View alertButton = findViewById(R.id.alertButton);
			if (incidents == null || incidents.isEmpty()) {
				alertButton.setVisibility(View.GONE);
			
			} else {
				alertButton.setVisibility(View.VISIBLE);
				
			}
		}

		// display the journey direction on the title bar
		if (stopName != null) {
			// Street and name are shown together for "All Services" and for stop codes that have
			// ZZLU at offset 4 and are longer than 11 characters.
			if (!stopName.equals("All Services") && !(atcoCode.startsWith("ZZLU", 4) && atcoCode.length() > 11)) {
				setTitle(stopName);
			
			} else {
				// Render destination label to title bar
				setTitle(new StringBuilder(stopStreet).append(" - ").append(stopName));
				
			}
		}
	}

	private void filterDepartures() {
		// The list is cleared and refilled in place, because the list adapters were given this
		// same list object.
		departures.clear();
		if (allDepartures != null) {
			Iterator<BoardDeparture> allDepartureIter = allDepartures.iterator();
			while (allDepartureIter.hasNext()) {
				BoardDeparture departure = allDepartureIter.next();
				// The key is the route code in rail mode and the line otherwise. The cast unboxes
				// the map value, so every departure's key must be present in lineFilters.
				if ((Boolean) (lineFilters.get(railMode ? departure.routeCode : departure.service))) {
					departures.add(departure);
				}
			}
		}
	}

	/**
	 * Only the first groupCount entries of groupStarts are valid, and only after the most recent
	 * sort.
	 */
	int groupCount = 0;
	int[] groupStarts;
	
	//local cache for departures
	List<BoardDeparture> allDepartures = new ArrayList<BoardDeparture>();
	List<ServiceStatus> incidents = new ArrayList<ServiceStatus>();
	List<ResumeCallback> pendingCallbacks = new ArrayList<ResumeCallback>();

	/**
	 * Sorts the departures for the stop.
	 */
	private void sortDepartures() {
		groupCount = 0;
		if (!departures.isEmpty()) {
			if (groupByLine) {
				// groupStarts gets one slot per key in lineFilters. Every departure that survived
				// filterDepartures has its line as a key there, so the number of distinct lines
				// fits. The route-order sort must keep each line contiguous, because a line seen
				// again later would open a second group. Example: lines A,A,B,C,C give groupStarts
				// [0,2,3] and groupCount 3.
				Collections.sort(departures, routeOrderSort);
	
				// create an array of route start positions
				groupStarts = new int[lineFilters.size()];
				String latestRoute = "";
				int routeIndex = 0;
				int departuresIndex = 0;
				Iterator departuresIter = departures.iterator();
				while (departuresIter.hasNext()) {
					BoardDeparture departure = (BoardDeparture) departuresIter.next();
					if (!departure.service.equals(latestRoute)) {
						// if we have started a new route..
						groupStarts[routeIndex] = departuresIndex;
						latestRoute = departure.service;
						routeIndex ++;
					}
					
					departuresIndex ++;
	      		}
				
				// note the total number of routes
				groupCount = routeIndex;
				
			} else {
				Collections.sort(departures, liveMode == 0 ? expectedTimeSort : timeSort);
			}
		}
	}
	
	/**
	 * sortIndex indexes both sortComparators and groupedSorts, so it must stay within 0..3. The
	 * rail sort dialog matches it against the integer values of departureSortOptionValues.
	 */
	final void sortGroupedDepartures() {
		groupCount = 0;
		if (!departures.isEmpty()) {
			// sort using the selected comparator
			Collections.sort(departures, sortComparators[sortIndex]);
			
        	// Groups are built only for the grouping sorts. groupStarts is sized to the number of
        	// departures because, at worst, every departure opens its own group.
        	if (groupedSorts[sortIndex]) {
				//Create the group start indices
        		groupStarts = new int[departures.size()];
        		BoardDeparture currentDepartureParent = departures.get(0);
        		groupStarts[0] = 0;
        		int segmentIndex = 1;
        		int sourceIndex = 0;
        		
        		for (BoardDeparture d : departures) {
            		// A new group starts whenever the comparator does not put d in one group with
            		// the first departure of the current group.
            		if (!sortComparators[sortIndex].sameGroup(d, currentDepartureParent)) 	{
            			//New grouped element set to index of first departure
            			groupStarts[segmentIndex] = sourceIndex;
            			currentDepartureParent = d;
            			segmentIndex ++;
            		}
            		
            		sourceIndex ++;
            	}
        		
				groupCount = segmentIndex;	
        	}
        }
	}
	
	final void refreshAdapters() {
		ListView listView = (ListView) findViewById(R.id.departures_listview);
		ExpandableListView expView = (ExpandableListView) findViewById(R.id.departures_exp_listview);
		
        if (!groupByLine && !groupedSorts[sortIndex]) {
        	listAdapter.notifyDataSetChanged();
		
		} else {
			groupAdapter.notifyDataSetChanged();
			
		}

		// The expandable view is shown whenever either the line grouping or a grouping sort is
		// active, matching the adapter chosen above.
		toggleListViews(listView, expView, groupByLine || groupedSorts[sortIndex]);
	}

}
