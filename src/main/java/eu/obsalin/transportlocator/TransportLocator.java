/*
 * Runs the transport map screen, which shows nearby stops, a service route or a journey itinerary,
 * and a slide-down panel for planning a journey between two pinned stops. onNewIntent picks the
 * map mode from the intent action and rebuilds the overlay list to match. onStart reads
 * preferences, and onResume sets the visible controls for the current mode. Before another screen
 * opens, pushNavigationState saves the map centre, zoom, mode, title and overlay parcels into
 * fixed-size parallel stacks indexed by the static stackDepth, and an ACTION_POP intent restores
 * the top entry. Location fixes come through a LocationOverlay with a timeout task. Journey
 * results arrive in onPlanLoaded, which opens the plan viewer.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TransportLocator extends ActionBarMapActivity implements DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener, View.OnTouchListener, JourneyPlanCallback, PickedTimeListener, Callback,
		ScrollCatcherMapView.MapMoveListener {

	static final String[] stopPointColumns = new String[] { "rowid", "LatE6", "LngE6", "Bearing", "Type", "Ind", "Atco" };
	public static final String[] descColumns = new String[] { "Desc1", "Desc2" };
	/**
	 * Projection passed to StopDatabase.queryStop by loadStop and showMyLocation. Both read
	 * columns by name through getColumnIndex, so the order does not matter, but every name they
	 * read must be listed here.
	 */
	public static final String[] fullStopColumns = new String[] {"rowid", "Atco", "Desc1", "Desc2", "LatE6", "LngE6", "Type", "Bearing", "Ind"};
	/**
	 * Number of occupied slots in the navigation stacks, which is also the index of the next free
	 * slot. It is static, so it lives for the process rather than for one activity instance.
	 * onCreate and pushNavigationState raise it back to 0 if it has gone negative.
	 */
	public static int stackDepth = 0;
	/**
	 * Chosen in onResume from the current auth level: authtag_b when the level is 4 or more,
	 * otherwise authtag_a.
	 */
	String toAuthTag;
	MapController mapController;

	// overlay for displaying current location
	LocationOverlay locationTracker;
	/**
	 * Created only in onCreateDialog for DIALOG_SEARCHING_FOR_LOCATION, with a cancel button and a
	 * cancel listener attached.
	 */
	ProgressDialog searchingDialog;

	// overlays displayed on current map view
	List overlays;

	// title to display in action bar
	String title;

	/**
	 * Chosen in the same way as toAuthTag and passed to JourneyPlanTask as the second argument
	 * when plans are requested.
	 */
	String fromAuthTag;

	/**
	 * Set by startLocationSearch and cleared by endLocationSearch once the search finishes.
	 */
	LocationTimeoutTask locationSearchTask;

	/**
	 * Holds the running plan request from the getPlansButton click until onPlanLoaded clears it.
	 */
	JourneyPlanTask journeyPlanTask;
	/**
	 * Raw screen Y recorded when a drag of the mode button starts. It is offset so that rawY minus
	 * dragStartY equals the panel's visible height; the example in onTouch shows this.
	 */
	private int dragStartY;

	// flag to indicate we should try to center map on a found location
	boolean autoLocate = true;

	// group nearby stops of the same kind
	boolean groupStops;

	// types of stops being displayed in normal view
	List groupedStopTypes, stopTypes;
	/**
	 * Rebuilt as a new LineList on every onStart.
	 */
	List stopFilter;

	// top-level view for journey setup panel
	ViewGroup journeyPanelInner;

	// set of views
	ViewGroup journeyPanel;
	View modeButton; // view for dragging journey panel in & out of view
	View fromButton;
	View toButton;
	ImageView pinBoxView;
	ImageView pinDragView;
	/**
	 * Journey start pin, null while unset. Only its stopId is written to the saved-state bundle,
	 * under "FROM".
	 */
	AlternatePinItem fromStop;
	/**
	 * Journey end pin, handled like fromStop and saved under "TO".
	 */
	AlternatePinItem toStop;
	/**
	 * onResume sets this to the first DragPinOverlay in the overlay list, or to null when there is
	 * none. Drag starts and new user pins go through it.
	 */
	DragPinOverlay stopsOverlay;

	// ad manager
	AdManager adManager = AdManager.getInstance();
	/**
	 * Network key handed to the ad manager on each onStart.
	 */
	String adPlacementKey = "NONE";
	/**
	 * Parsed from the "mapTapChoice" preference in onStart. If the parse fails, the previous value
	 * stays.
	 */
	int mapTapChoice = 0;

	/**
	 * Handler bound to this activity. The activity passes it to nothing in this class.
	 */
	Handler handler = new DownloadHandler(this);

	// offset to allow for size of pin image
	int pinOffsetX = 0, pinOffsetY = 0;

	// touch gesture thresholds
	protected int touchSlop = -1;
	/**
	 * The tap and long-press timeouts are platform constants read once when the object is built.
	 */
	protected int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
	protected int longPressTimeout = ViewConfiguration.getLongPressTimeout();

	// used for journey creation from stops
	boolean selectingFrom = false, selectingTo = false;

	// options flags
	int journeyOptions = JourneyPlanViewer.defaultOptions;

	// journey parameters
	Time departureTime = new Time();
	/**
	 * Scratch time that is reset to now before each comparison with departureTime.
	 */
	Time nowTime = new Time();
	/**
	 * maxChanges, maxWalkTime and walkSpeed are indexes into resource string arrays, not raw
	 * values. onStart overwrites them from preferences.
	 */
	int maxChanges = 2;
	int maxWalkTime = 1;
	int walkSpeed = 1;

	long pendingJourneyId = -1;
	
	// custom slide animations for showing/hiding journey panel
	TranslateAnimation slideOutAnimation = new SlideOutAnimation(this);
	/**
	 * Both animations are replaced with new instances each time the panel slides, so these first
	 * instances serve only as defaults.
	 */
	TranslateAnimation slideInAnimation = new SlideInAnimation(this);

	// layout constants
	private final int defaultMaxDimension = 2000;
	/**
	 * onCreate overwrites this with the larger of the screen's pixel width and height.
	 */
	int screenMaxDimension = defaultMaxDimension;

	// high level map mode: 0 normal, 1 route, 2 itinerary, 3 stop select, 4 journey
	int mode;

	FrameLayout mapContainer = null;
	ScrollCatcherMapView mapView = null;

	// auto-download preference
	boolean autoDownload = false;

	// look up addresses for found locations
	boolean autoAddresses = true;
	/**
	 * Given to the tracker as the fix listener. locationFailedRunnable is given as the fallback
	 * listener.
	 */
	Runnable locationFoundRunnable = new CancelLocationRunnable(this);
	Runnable locationFailedRunnable = new LocationDialogUpdater(this);
	// stack to hold data for map "back" ability
	ArrayList[] overlayStacks = new ArrayList[10];
	/**
	 * startLocationSearch sets this to false, and every call to centerMapOn sets it to true.
	 */
	boolean centeringPending = false;
	// variables to control map pin appearance
	boolean preferArrows = false;
	boolean zoomStreet = true;
	// intent to return to the map manager
	Intent mapManagerIntent = null;
	/**
	 * onTimePicked writes into this object for tag 1, so it must be non-null before such a
	 * callback arrives.
	 */
	Time pickedTime = null;
	/**
	 * Stop whose departures are to be opened once a time is picked with tag 1. ACTION_POP and
	 * handleViewUri set it.
	 */
	StopOverlayItem pendingStop = null;
	// used to decide if we should show 'my location' or 'streets' on next
	// startup
	int launchChoice = 0;
	// auto-track location changes
	int trackInterval = -1;
	// date selected by user in date/time selection dialog
	String departureStamp = null;
	// use our own datepicker
	int useCustomPicker = 0;
	// state variables for back navigation
	int[] latStack = new int[10];
	int[] lngStack = new int[10];
	int[] zoomStack = new int[10];
	int[] modeStack = new int[10];
	String[] titleStack = new String[10];
	/**
	 * True from ACTION_DOWN on the mode button until ACTION_UP. While it is set, onTouch routes
	 * every event to the drag branch.
	 */
	boolean draggingJourney;
	/**
	 * These three are filled from a three-message "tdlnk" reply in onPlanLoaded. Only
	 * noDirectRouteMessage is read here, by the no-itineraries dialog.
	 */
	private String noDirectRouteMessage = null;
	String noDirectRouteInfo = null;
	private String noDirectRouteDetail = null;

	/**
	 * Starts a location fix with a 30000 ms limit. The progress dialog appears only when
	 * autoLocate is set. The fix and fallback runnables are attached before the tracker starts
	 * listening. endLocationSearch is the override that tears the search down.
	 */
	private void startLocationSearch() {
		centeringPending = false;
		if (autoLocate)
			showDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
		locationSearchTask = new LocationTimeoutTask();
		locationSearchTask.setListener(this);
		// On the pool, so that its 30 s wait does not hold up the other background tasks.
		locationSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 30000);
		locationTracker.setFixListener(locationFoundRunnable);
		locationTracker.setFallbackListener(locationFailedRunnable);
		locationTracker.startListening();
	}

	/**
	 * Skips stopping and centring once the activity is finishing, so no dialog or map move is
	 * attempted then. The task reference is cleared either way.
	 */
	@Override
	public final void endLocationSearch() {
		if (!isFinishing()) {
			stopLocationSearch();
			centerOnCurrentLocation();
		}
		locationSearchTask = null;
	}

	/**
	 * Chooses among three outcomes. With no fix it shows the no-location dialog. A fix older than
	 * 10 s shows the old-location dialog; for example, a fix stamped now minus 12000 ms fails the
	 * test. A fresh fix becomes a journey-end pin in mode 4 and otherwise centres the map. When
	 * autoLocate is false, the call only sets it back to true, so that search finishes without any
	 * dialog or centring.
	 */
	final void centerOnCurrentLocation() {
		if (autoLocate) {
			Location l = locationTracker.getLastLocation();
			if (l == null) {
				showDialog(R.id.DIALOG_NO_LOCATION);
			} else if (l.getTime() < System.currentTimeMillis()
					- 10000L)
				showDialog(R.id.DIALOG_OLD_LOCATION);
			else {
				if (mode == 4)
					showMyLocation(l);
				else
					centerMapOn(locationTracker.getCurrentPoint());
			}
		} else {
			autoLocate = true;
		}
	}

	/**
	 * The fix listener is detached and listening stops. Then trackInterval decides the next state:
	 * -1 stays stopped with no fallback, 0 listens again with the fallback, and 1 listens again
	 * without it. Any other value leaves listening stopped and the fallback as it was.
	 */
	final void stopLocationSearch() {
		locationTracker.setFixListener((Runnable) null);
		locationTracker.stopListening();
		switch (trackInterval) {
		case -1:
			locationTracker.setFallbackListener(null);
			break;
		case 0:
			locationTracker.setFallbackListener(locationFailedRunnable);
			locationTracker.startListening();
			break;
		case 1:
			locationTracker.setFallbackListener(null);
			locationTracker.startListening();
			break;
		}
		// The searching dialog exists only if autoLocate was set when the search began. Removal is
		// attempted anyway and any exception is ignored.
		try {
			removeDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Jumps or animates depending on distance, then zooms to a 4000 by 4000 microdegree span. If
	 * the target lies more than two spans away on either axis, the map jumps with setCenter;
	 * otherwise it animates. For example, with a latitude span of 20000 and a target 50000 away,
	 * 50000 > 40000, so it jumps. When the map has no centre yet, it only sets the centre without
	 * zooming. A null target changes nothing but centeringPending.
	 */
	final void centerMapOn(GeoPoint g) {
		centeringPending = true;
		GeoPoint currentCenter = mapView.getMapCenter();
		if ((g != null) && (currentCenter != null)) {
			int latDiff = g.getLatitudeE6() - currentCenter.getLatitudeE6();
			if (latDiff < 0)
				latDiff = -latDiff;
			int lngDiff = g.getLongitudeE6() - currentCenter.getLongitudeE6();
			if (lngDiff < 0)
				lngDiff = -lngDiff;
			int latSpan = mapView.getLatitudeSpan();
			int lngSpan = mapView.getLongitudeSpan();
			if ((latDiff > (latSpan * 2)) || (lngDiff > (lngSpan * 2))) {
				mapController.setCenter(g);
			} else {
				mapController.animateTo(g);
			}
			mapController.zoomToSpan(4000, 4000);
		} else if (g != null) {
			mapController.setCenter(g);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	/**
	 * The autoDownload preference is read fresh here, with a default of true, and picks the
	 * refresh item's title. Mode 1 hides all six items. Mode 4 shows only my journeys, preferences
	 * and refresh. Every other mode shows all six.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		if (prefs.getBoolean("autoDownload", true)) {
			menu.findItem(R.id.menu_refresh).setTitle(
					getResources().getString(R.string.menu_refresh));
		} else {
			menu.findItem(R.id.menu_refresh).setTitle(
					getResources().getString(R.string.menu_get_stops));
		}
		switch (mode) {
		case 1:
			menu.findItem(R.id.menu_launch_my_journeys).setVisible(false);
			menu.findItem(R.id.menu_launch_my_places).setVisible(false);
			menu.findItem(R.id.menu_launch_history).setVisible(false);
			menu.findItem(R.id.menu_launch_preferences).setVisible(false);
			menu.findItem(R.id.menu_routeFinder).setVisible(false);
			menu.findItem(R.id.menu_refresh).setVisible(false);
			break;
		case 4:
			menu.findItem(R.id.menu_launch_my_journeys).setVisible(true);
			menu.findItem(R.id.menu_launch_my_places).setVisible(false);
			menu.findItem(R.id.menu_launch_history).setVisible(false);
			menu.findItem(R.id.menu_launch_preferences).setVisible(true);
			menu.findItem(R.id.menu_routeFinder).setVisible(false);
			menu.findItem(R.id.menu_refresh).setVisible(true);
			break;
		default:
			menu.findItem(R.id.menu_launch_my_journeys).setVisible(true);
			menu.findItem(R.id.menu_launch_my_places).setVisible(true);
			menu.findItem(R.id.menu_launch_history).setVisible(true);
			menu.findItem(R.id.menu_launch_preferences).setVisible(true);
			menu.findItem(R.id.menu_routeFinder).setVisible(true);
			menu.findItem(R.id.menu_refresh).setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An unset start pin shows as empty text. updateToLabel does the same for the end pin.
	 */
	final void updateFromLabel() {
		Button fromText = (Button) findViewById(R.id.fromText);
		if (fromStop != null)
			fromText.setText(fromStop.getTitle());
		else
			fromText.setText("");
	}

	final void updateToLabel() {
		Button toText = (Button) findViewById(R.id.toText);
		if (toStop != null)
			toText.setText(toStop.getTitle());
		else
			toText.setText("");
	}

	/**
	 * The date button reads "today" when the date-only RFC 3339 strings of now and of the
	 * departure match; otherwise it shows day and month. Minutes until departure are truncated
	 * toward zero. For example, 90 s ahead gives 90000 / 60000 = 1, which is ≤ 1, so both buttons
	 * turn red, as do past times. Three minutes ahead stays black.
	 */
	private void updateDateTimeButtons() {
		nowTime.setToNow();
		Button b = (Button) findViewById(R.id.date);
		if (nowTime.format3339(true).equals(departureTime.format3339(true)))
			b.setText(R.string.text_today);
		else
			b.setText(departureTime.format("%d %b"));
		b = (Button) findViewById(R.id.time);
		b.setText(departureTime.format("%H:%M"));
		// minutes until departure
		int delta = Long.valueOf((departureTime.toMillis(false) - nowTime.toMillis(false))
				/ 60000L).intValue();
		if (delta <= 1) {
			((Button) findViewById(R.id.date)).setTextColor(getResources()
					.getColor(R.color.red));
			b.setTextColor(getResources().getColor(R.color.red));
		} else {
			((Button) findViewById(R.id.date)).setTextColor(getResources()
					.getColor(R.color.black));
			b.setTextColor(getResources().getColor(R.color.black));
		}
	}

	/**
	 * Tag 0 sets the journey departure time. Tag 1 sets the time for stop departures: it stores
	 * the stamp and, if a stop is waiting, opens its departures on the first StopOverlay in the
	 * list. pendingStop is cleared only when such an overlay is found.
	 */
	@Override
	public final void onTimePicked(Time t, int tag) {
		switch (tag) {
		case 0:
			departureTime.set(t);
			updateDateTimeButtons();
			break;
		case 1:
			pickedTime.set(t);
			departureStamp = pickedTime.format3339(false);
			if (pendingStop != null) {
				for (Iterator<Overlay> iter = overlays.iterator(); iter
						.hasNext();) {
					Overlay ovr = iter.next();
					if (ovr instanceof StopOverlay) {
						StopOverlay l = (StopOverlay) ovr;
						l.openDepartures(pendingStop);
						pendingStop = null;
						break;
					}
				}
			}
			break;
		}
	}

	/**
	 * The platform picker's month is zero-based, like Time.month, so the value is copied without
	 * adjustment.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		departureTime.year = year;
		departureTime.month = monthOfYear;
		departureTime.monthDay = dayOfMonth;
		updateDateTimeButtons();
	}

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		departureTime.hour = hour;
		departureTime.minute = minute;
		updateDateTimeButtons();
	}

	/**
	 * Removes both pins from stopsOverlay before the references are dropped, because after that
	 * they can no longer be found in its item list. The form then clears the labels and resets the
	 * departure to now. It works with no stopsOverlay.
	 */
	private void resetJourneyForm() {
		if ((stopsOverlay != null) && (stopsOverlay.items != null)) {
			if (fromStop != null)
				stopsOverlay.items.remove(fromStop);
			if (toStop != null)
				stopsOverlay.items.remove(toStop);
			stopsOverlay.addStops(new ArrayList());
		}
		mapView.invalidate();
		fromStop = null;
		toStop = null;
		updateFromLabel();
		updateToLabel();
		departureTime.setToNow();
		updateDateTimeButtons();
	}

	/**
	 * Opens the search UI with the initial query " " selected. The fromText and toText clicks set
	 * selectingFrom or selectingTo first, so a chosen result can fill that slot when it returns as
	 * a new intent.
	 */
	@Override
	public boolean onSearchRequested() {
		((SearchManager) getSystemService("search")).startSearch(" ", true,
				getComponentName(), null, false);
		return super.onSearchRequested();
	}

	/**
	 * Dispatches clicks from the journey panel by view id.
	 */
	public void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.journeyOptionsButton:
			pushNavigationState();
			Intent i = new Intent(this, TransportOptionsManager.class);
			i.putExtra("options", journeyOptions);
			startActivity(i);
			break;
		case R.id.toDepart:
			// The toDepart toggle sets or clears bit 1 of journeyOptions.
			if (((ToggleButton) view).isChecked())
				journeyOptions |= 1;
			else
				journeyOptions &= ~1;
			break;
		// Swaps the two pin objects, then gives each its new slot's type code so the markers
		// redraw in the right role.
		case R.id.swapFromToButton: {
			AlternatePinItem alt = fromStop;
			fromStop = toStop;
			if (fromStop != null) {
				// The from pin always carries type "L2" and the to pin "L3". After a swap each pin
				// takes its new slot's role and redraws.
				fromStop.typeCode = "L2";
				fromStop.refreshMarker();
			}
			toStop = alt;
			if (toStop != null) {
				toStop.typeCode = "L3";
				toStop.refreshMarker();
			}
			updateFromLabel();
			updateToLabel();
			mapView.invalidate();
			break;
		}
		case R.id.fromText:
			selectingFrom = true;
			selectingTo = false;
			onSearchRequested();
			break;
		case R.id.toText:
			selectingFrom = false;
			selectingTo = true;
			onSearchRequested();
			break;
		case R.id.getPlansButton:
			// A departure already in the past is moved to now before the request. The three
			// indexes pick entries from the resource arrays; for example, maxWalkTime 1 sends the
			// second entry of itMaxWalkTimeChoices.
			if ((fromStop != null) && (toStop != null)) {
				nowTime.setToNow();
				if (departureTime.before(nowTime)) {
					departureTime.setToNow();
					updateDateTimeButtons();
				}
				showDialog(R.id.DIALOG_FETCHING_ITINERARIES);
				journeyPlanTask = new JourneyPlanTask();
				journeyPlanTask.setCallback(this);
				journeyPlanTask.execute(
						getApplicationContext(),
						fromAuthTag,
						fromStop,
						toStop,
						journeyOptions,
						departureTime,
						getResources().getStringArray(
								R.array.itMaxWalkTimeChoices)[maxWalkTime],
						getResources().getStringArray(
								R.array.itMaxChangesChoices)[maxChanges],
						getResources().getStringArray(
								R.array.itWalkSpeedChoiceValues)[walkSpeed],
						new ArrayList(), new HashMap(), new ArrayList());
			} else {
				// onCreateDialog fixes the message when it builds this dialog, so the cached
				// dialog is removed first. That way the rebuilt dialog names whichever end is
				// missing now.
				removeDialog(R.id.DIALOG_MISSING_SPEC);
				showDialog(R.id.DIALOG_MISSING_SPEC);
			}
			break;
		case R.id.reset:
			resetJourneyForm();
			break;
		case R.id.date:
			showDialog(R.id.DIALOG_DATE_PICKER);
			break;
		case R.id.time:
			showDialog(R.id.DIALOG_TIME_PICKER);
			break;
		}
	}

	/**
	 * Animates the panel down by distanceY over 500 ms. JourneyPanelOpenedListener handles the end
	 * of the animation.
	 */
	final void slideJourneyPanelOut(int distanceY) {

		slideOutAnimation = new TranslateAnimation(0, 0, 0, distanceY);
		slideOutAnimation.setDuration(500L);
		slideOutAnimation
				.setAnimationListener(new JourneyPanelOpenedListener(this));

		journeyPanel.startAnimation(slideOutAnimation);

	}

	/**
	 * Before the slide starts, the map container is unhooked from below the panel and pinned to
	 * the parent's top, pulled up by the mode button's height. This reverses the layout set in
	 * onCreate.
	 */
	private void slideJourneyPanelIn(int distanceY) {
		// collapse journey panel to correct height
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapContainer
				.getLayoutParams();
		lp.topMargin = -modeButton.getHeight();
		lp.addRule(RelativeLayout.BELOW, 0);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		mapContainer.setLayoutParams(lp);
		mapContainer.invalidate();

		slideInAnimation = new SlideAnimation(this, -distanceY);
		slideInAnimation.setAnimationListener(new JourneyPanelClosedListener(
				this));

		journeyPanel.startAnimation(slideInAnimation);

	}

	/**
	 * Menu actions that open another screen first call pushNavigationState, so a later ACTION_POP
	 * can restore this map.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			int latSpan = mapView.getLatitudeSpan();
			int lngSpan = mapView.getLongitudeSpan();
			// Spans above 30000 microdegrees, or zero before layout, are ignored but still
			// reported as handled.
			if ((latSpan > 30000) || (lngSpan > 30000) || (latSpan == 0)
					|| (lngSpan == 0)) {
				return true;
			} else {
				// The query box is the visible area. For example, a centre latitude of 51500000
				// with a span of 20000 gives 51490000 to 51510000.
				GeoPoint g = mapView.getMapCenter();
				int minLat = g.getLatitudeE6() - (latSpan / 2);
				int minLon = g.getLongitudeE6() - (lngSpan / 2);
				new AreaRefreshTask(this, minLat, minLon, minLat + latSpan,
						minLon + lngSpan).execute();
				return true;
			}
		case R.id.menu_launch_preferences:
			pushNavigationState();
			startActivity(new Intent(getApplicationContext(), Preferences.class));
			return true;
		case R.id.menu_give_feedback:
			new FeedbackDialog(this, null, "", null).show();
			return true;
		case R.id.menu_launch_history:
			pushNavigationState();
			startActivity(new Intent(getApplicationContext(),
					RecentStopsViewer.class));
			return true;
		case R.id.menu_launch_my_journeys:
			pushNavigationState();
			startActivity(new Intent(getApplicationContext(),
					JourneyListViewer.class));
			return true;
		case R.id.menu_launch_my_places:
			pushNavigationState();
			startActivity(new Intent(getApplicationContext(),
					FavouritesListViewer.class));
			return true;
		case R.id.menu_trackMyLocation:
			showDialog(R.id.DIALOG_SELECT_TRACK_ME_INTERVAL);
			return true;
		case R.id.menu_routeFinder: {
			// If the panel is hidden, it is shown at its negative height and then slid down by
			// that amount. If it is visible, it is reset and slid back up.
			if (journeyPanelInner.getVisibility() != View.VISIBLE) {
				JourneyPlanViewer.applyModeMask(
						findViewById(R.id.journeySpecInner),
						journeyOptions);
				journeyPanelInner.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) journeyPanel
						.getLayoutParams();
				int panelHeight = journeyPanelInner.getHeight();
				// A height of 0 means the panel is not laid out yet, so 250 px is used as the
				// distance instead.
				p.topMargin = panelHeight == 0 ? -250 : -panelHeight;
				journeyPanel.setLayoutParams(p);
				slideJourneyPanelOut(-p.topMargin);
				mode = 4;
			} else {
				resetMode();
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) journeyPanelInner
						.getLayoutParams();
				int distanceY = p.topMargin + journeyPanelInner.getHeight();
				slideJourneyPanelIn(distanceY);
			}
			return true;
		}
		case R.id.menu_locationSearch:
			onSearchRequested();
			consumed = true;
			break;
		case R.id.menu_gotoMyLocation:
			startLocationSearch();
			consumed = true;
			break;
		default:
		}
		return consumed;
	}

	/**
	 * Returns to normal mode and clears the journey form.
	 */
	private void resetMode() {
		mode = 0;
		resetJourneyForm();
	}

	/**
	 * Enters journey mode for a stop chosen on the map as a journey end, so that the stop fills
	 * the from or to slot. A departure time never set becomes now.
	 */
	final void stopJourneyPanelViewer() {
		mode = 4;
		// A departure below 1000 ms, such as the 0 restored when "DEPARTING" was absent, counts as
		// never set.
		if (departureTime.toMillis(true) < 1000)
			departureTime.setToNow();
		updateDateTimeButtons();
	}

	/**
	 * Hands live objects to the next instance across a configuration change. onCreate restores
	 * them and points the tracker at the new map view.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return new ViewState(this, this);
	}

	/**
	 * Only stop ids, the departure time, the stacks and overlay parcels are saved. Pins are
	 * rebuilt from the database by id, and stack overlays are saved under "OVERLAYS_STK" followed
	 * by the index, for the slots below stackDepth.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putStringArray("TITLE_STK", titleStack);
		outState.putString("TITLE", title);
		outState.putIntArray("ZOOM_STK", zoomStack);
		outState.putIntArray("MODE_STK", modeStack);
		outState.putIntArray("LAT_STK", latStack);
		outState.putIntArray("LNG_STK", lngStack);
		outState.putInt("STACK_PTR", stackDepth);
		outState.putInt("TRACK_INT", trackInterval);
		outState.putInt("MODE", mode);
		if (fromStop != null)
			outState.putInt("FROM", fromStop.stopId);
		if (toStop != null)
			outState.putInt("TO", toStop.stopId);
		outState.putLong("DEPARTING", departureTime.toMillis(true));
		for (int i = 0; i < stackDepth; i++) {
			outState.putParcelableArrayList("OVERLAYS_STK" + i,
					(ArrayList<? extends Parcelable>) overlayStacks[i]);
		}
		outState.putParcelableArrayList("OVERLAYS", collectOverlayStates());
	}

	/**
	 * Builds the screen, then restores state from the retained ViewState and the saved bundle, or
	 * else starts fresh from the launch intent.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_layout);
		mapManagerIntent = new Intent(this, MapManager.class);
		mapManagerIntent.setAction("ACTION_MAP_RETURN");
		stackDepth = Math.max(stackDepth, 0);

		// set up views
		journeyPanel = (ViewGroup) findViewById(R.id.journeySpec);
		journeyPanelInner = (ViewGroup) findViewById(R.id.journeySpecInner);
		modeButton = findViewById(R.id.jpModeButton);
		modeButton.setOnTouchListener(this);
		fromButton = (Button) findViewById(R.id.fromText);
		toButton = (Button) findViewById(R.id.toText);
		pinBoxView = (ImageView) findViewById(R.id.pinBoxView);
		pinBoxView.setOnTouchListener(this);
		pinDragView = (ImageView) findViewById(R.id.pinDragView);
		Drawable pindrag = pinDragView.getDrawable();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The pin offset is half the drag image plus 0.375 inch in pixels. For example, a 48 px
		// wide image at 160 dpi gives 24 + 60 = 84.
		pinOffsetX = (int) (pindrag.getIntrinsicWidth() / 2 + dm.densityDpi
				* 0.375);
		pinOffsetY = (int) (pindrag.getIntrinsicHeight() / 2 + dm.densityDpi
				* 0.375);

		touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

		screenMaxDimension = Math.max(dm.widthPixels, dm.heightPixels);
		mapContainer = (FrameLayout) findViewById(R.id.mapview_container);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mapContainer
				.getLayoutParams();

		// Puts the map below the journey panel, overlapping it by 26 px. slideJourneyPanelIn later
		// swaps these rules back.
		lp.topMargin = -26;
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

		lp.addRule(RelativeLayout.BELOW, R.id.journeySpec);

		mapContainer.setLayoutParams(lp);

		mapView = ((ScrollCatcherMapView) findViewById(R.id.tranport_locator_view));
		mapView.preLoad();
		mapController = mapView.getController();
		overlays = mapView.getOverlays();

		// get any saved state data
		ViewState s = (ViewState) getLastNonConfigurationInstance();
		// A retained ViewState is preferred. Only without one is a new LocationOverlay built.
		if (s != null) {
			s.restore(this);
			if (locationTracker != null)
				locationTracker.mapView = mapView;
		} else {
			locationTracker = new LocationOverlay(getResources().getDrawable(
							R.drawable.ic_maps_indicator_current_position_anim), getResources()
							.getDrawable(R.drawable.ic_maps_indicator_out_of_date_position_anim),
							mapView, getApplicationContext());
		}
		// The bundle path rebuilds the two pins from their stored ids, takes the stacks and title
		// from the bundle, and re-adds the overlays. The stacks are replaced by the bundle's
		// arrays rather than copied into.
		if (savedInstanceState != null) {
			StopDatabase.getInstance(getApplicationContext());
			int from = savedInstanceState.getInt("FROM", -1);
			if (from >= 0) {
				StopOverlayItem item = loadStop(from, preferArrows);
				if (item != null)
					fromStop = new AlternatePinItem(this,
							item, true);
			}
			int to = savedInstanceState.getInt("TO", -1);
			if (to >= 0) {
				StopOverlayItem item = loadStop(to, preferArrows);
				if (item != null)
					toStop = new AlternatePinItem(this, item,
							false);
			}
			departureTime.set(savedInstanceState.getLong("DEPARTING", 0));
			mode = savedInstanceState.getInt("MODE", mode);
			trackInterval = savedInstanceState.getInt("TRACK_INT",
					trackInterval);
			stackDepth = savedInstanceState.getInt("STACK_PTR", stackDepth);
			titleStack = savedInstanceState.getStringArray("TITLE_STK");
			title = savedInstanceState.getString("TITLE");
			setTitle(title);
			modeStack = savedInstanceState.getIntArray("MODE_STK");
			zoomStack = savedInstanceState.getIntArray("ZOOM_STK");
			latStack = savedInstanceState.getIntArray("LAT_STK");
			lngStack = savedInstanceState.getIntArray("LNG_STK");
			for (int i = 0; i < stackDepth; i++) {
				overlayStacks[i] = savedInstanceState
						.getParcelableArrayList("OVERLAYS_STK" + i);
			}
			restoreOverlays(savedInstanceState.getParcelableArrayList("OVERLAYS"));
			// The bundle path adds the refresh overlay here. The fresh path gets it from
			// onNewIntent.
			addRefreshOverlay();
		} else {
			title = getResources().getString(R.string.app_name);
			setTitle(title);
			int choice = 0;
			try {
				choice = Integer.parseInt(prefs.getString("launchChoice",
						String.valueOf(0)));
			} catch (Exception e) {
				Log.d("TransportLocator", "Invalid launch choice string in xml?");
			}
			// Launch choice 1 starts a location search at once. Any other value, or an unparsable
			// string that leaves 0, does not.
			switch (choice) {
			case 1:
				autoLocate = true;
				startLocationSearch();
				break;
			default:
			}

			mapView.setSatellite(false);
			mapView.setTraffic(false);
			mapView.setBuiltInZoomControls(true);
			// Zooms in to level 11 when the map is further out, or to the map's maximum if that is
			// lower.
			if (mapView.getZoomLevel() < 11) {
				int maxLevel = mapView.getMaxZoomLevel();
				mapController.setZoom(maxLevel < 11 ? maxLevel : 11);
			}
			onNewIntent(getIntent());
		}

	}

	/**
	 * Handles three kinds of touch: a press on the pin box starts a pin drag, and the mode button
	 * and any event during a drag move the journey panel.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ((stopsOverlay != null) && (!stopsOverlay.dragging)
				&& (v == pinBoxView)) {
			// Touch coordinates are local to the pin box, so adding its left and top converts them
			// to the parent's coordinates for the drag.
			int x = v.getLeft() + (int) event.getX();
			int y = v.getTop() + (int) event.getY();
			stopsOverlay.startDrag(x, y);
			return false;
		} else if ((v == modeButton) && (!draggingJourney)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) journeyPanel
						.getLayoutParams();
				// A hidden panel is first shown 500 px above view, so it can be dragged down from
				// closed.
				if (journeyPanelInner.getVisibility() != View.VISIBLE) {
					JourneyPlanViewer.applyModeMask(
							findViewById(R.id.journeySpecInner),
							journeyOptions);
					journeyPanelInner.setVisibility(View.VISIBLE);
					p.topMargin = -500;
					journeyPanel.setLayoutParams(p);
					journeyPanel.invalidate();
					dragStartY = (int) event.getRawY();
				} else {
					// Offsets the start so the drag continues from the panel's current extent. For
					// example, with height 300, margin -100 and rawY 400, dragStartY is 200. A
					// move at rawY 400 then gives distanceY 200 and margin min(200, 300) - 300 =
					// -100, so the panel does not move.
					dragStartY = (int) event.getRawY() - p.topMargin
							- journeyPanelInner.getHeight();
				}
				draggingJourney = true;
				break;
			}
			}
			return true;
		} else if (draggingJourney) {
			int distanceY = (int) event.getRawY() - dragStartY;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE: {
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) journeyPanel
						.getLayoutParams();
				int panelHeight = journeyPanelInner.getHeight();
				// The margin is clamped so the panel never goes past fully open. Moves before the
				// panel is measured are skipped.
				if (panelHeight > 0) {
					p.topMargin = Math.min(distanceY, panelHeight)
							- panelHeight;
					journeyPanel.setLayoutParams(p);
					journeyPanel.invalidate();
				}
				break;
			}
			case MotionEvent.ACTION_UP:
				draggingJourney = false;
				JourneyPlanViewer.applyModeMask(
						findViewById(R.id.journeySpecInner),
						journeyOptions);
				journeyPanelInner.setVisibility(View.VISIBLE);
				int panelHeight = journeyPanelInner.getHeight();
				// Releasing at half the panel's height or less closes the panel and resets the
				// mode. Anything further opens it fully in journey mode.
				if (distanceY <= panelHeight / 2) {
					resetMode();
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) journeyPanel
							.getLayoutParams();
					distanceY = p.topMargin + panelHeight;
					slideJourneyPanelIn(distanceY);
				} else {
					mode = 4;
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) journeyPanel
							.getLayoutParams();
					distanceY = -p.topMargin;
					slideJourneyPanelOut(distanceY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Selects the map's content and mode from the intent action. Every path ends by adding a
	 * refresh overlay.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			handleViewUri(intent.getData());
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// Address searches go to the app's search content provider, with a limit of 50
			// suggestions, through MapAddressSearchTask.
			Uri authUri = Uri.parse("content://"
					+ getString(R.string.search_authority)
					+ "/fv/search_suggest_query?limit=50");
			showDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
			new MapAddressSearchTask(this, authUri, query).execute();
		} else if ("ACTION_STOPS".equals(intent.getAction())) {
			// With an empty stack, leftover entries are cleared from slot 0 up to the first null
			// slot.
			if (stackDepth <= 0)
				for (int i = 0; i < overlayStacks.length; i++) {
					if (overlayStacks[i] != null)
						overlayStacks[i] = null;
					else
						break;
				}
			title = getResources().getString(R.string.text_tap_a_stop);
			setTitle(title);
			overlays.clear();
			if (locationTracker != null)
				overlays.add(locationTracker);
			overlays.add(new DragPinOverlay(this,
					getResources().getDrawable(R.drawable.marker_stop_yellow)));
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			mode = 0;
			preferArrows = prefs.getBoolean("preferArrows", true);
			int choice = 0;
			try {
				choice = Integer.parseInt(prefs.getString("launchChoice",
						String.valueOf(0)));
			} catch (Exception e) {
				Log.d("TransportLocator", "Invalid launch choice string in xml?");
			}
			switch (choice) {
			case 1:
				autoLocate = true;
				startLocationSearch();
				break;
			default:
			}
			int maxLevel = mapView.getMaxZoomLevel();
			// Stop view zooms to level 17, or to the map's maximum when that is lower.
			mapController.setZoom(maxLevel < 17 ? maxLevel : 17);
		} else if ("ACTION_CHOOSE".equals(intent.getAction())) {
			mode = 3;
			// Stop selection drops any earlier chosen STOP_ID from the intent used to return to
			// the map manager.
			mapManagerIntent.removeExtra("eu.obsalin.STOP_ID");
			title = getResources().getString(R.string.title_select_a_pin);
			setTitle(title);
			overlays.clear();
			if (locationTracker != null)
				overlays.add(locationTracker);
			overlays.add(new DragPinOverlay(this,
					getResources().getDrawable(R.drawable.marker_stop_yellow)));
		} else if ("ACTION_ROUTE".equals(intent.getAction())) {
			mode = 1;
			overlays.clear();
			if (locationTracker != null)
				overlays.add(locationTracker);
			String serviceNo = intent.getStringExtra("eu.obsalin.SERVICE");
			String time = intent.getStringExtra("eu.obsalin.SCHD");
			// The scheduled time is used when present, and the live time otherwise.
			if (time == null) {
				time = intent.getStringExtra("eu.obsalin.LIVE");
			}
			boolean isRail = intent
					.getBooleanExtra("eu.obsalin.ISRAIL", false);
			String destination = intent.getStringExtra("eu.obsalin.DEST");
			if (isRail) {
				Time t = new Time();
				String tz = t.timezone;
				try {
					t.parse3339(time);
				} catch (Exception e) {
					// do nothing
				}
				// parse3339 can change the Time's zone, so it is switched back to the device zone.
				// That way the title shows local clock time. A failed parse leaves the time
				// unchanged.
				t.switchTimezone(tz);
				setTitle(t.format("%H:%M") + " to " + destination);
			} else {
				title = String.format(getResources().getString(
						R.string.title_route_map), serviceNo);
				setTitle(title);
			}
			int journeyState = intent.getIntExtra("eu.obsalin.JSTAT", 0);

			RouteOverlay r = new RouteOverlay(this,
					intent.getIntExtra("eu.obsalin.STOP_ID", 0), serviceNo,
					intent.getStringExtra("eu.obsalin.OPERATOR"), destination, time,
					intent.getStringExtra("eu.obsalin.JRNY"),
					intent.getBooleanExtra("eu.obsalin.VERIFIED", false), isRail,
					journeyState);
			overlays.add(r);
			RouteStopsOverlay o = new RouteStopsOverlay(this, getResources()
					.getDrawable(R.drawable.marker_stop_yellow));
			o.addStops(r.segments);
			overlays.add(o);
			// The route overlay computes its centre and bounds. The map centres on them and zooms
			// to fit the whole route.
			mapController.animateTo(r.center);
			mapController.zoomToSpan(r.maxLatE6 - r.minLatE6, r.maxLonE6 - r.minLonE6);
		} else if ("ACTION_JRNY".equals(intent.getAction())) {
			mode = 2;
			overlays.clear();
			if (locationTracker != null)
				overlays.add(locationTracker);
			title = getResources().getString(R.string.title_itinerary_viewer);
			setTitle(title);
			long journeyId = intent.getLongExtra("eu.obsalin.ITINERARY", 0);
			// The itinerary id arrives as a long and is narrowed to int for RouteOverlay.
			int j = Long.valueOf(journeyId).intValue();
			int leg = Long.valueOf(
					intent.getLongExtra("eu.obsalin.ITINERARY_LEG", -1L)).intValue();
			RouteOverlay r = new RouteOverlay(this, j, leg);
			overlays.add(r);
			RouteStopsOverlay o = new RouteStopsOverlay(this, getResources()
					.getDrawable(R.drawable.marker_stop_yellow));
			o.addStops(r.segments);
			overlays.add(o);
			mapController.animateTo(r.center);
			mapController.zoomToSpan(r.maxLatE6 - r.minLatE6, r.maxLonE6 - r.minLonE6);
		} else if ("ACTION_POP".equals(intent.getAction())) {
			// Pops one level: it restores the centre, zoom, mode, title and overlays saved at that
			// depth and clears the slot for reuse.
			if (stackDepth > 0) {
				stackDepth--;
				overlays.clear();
				if (locationTracker != null)
					overlays.add(locationTracker);
				GeoPoint g = new GeoPoint(latStack[stackDepth],
						lngStack[stackDepth]);
				mapController.setCenter(g);
				mapController.setZoom(zoomStack[stackDepth]);
				mode = modeStack[stackDepth];
				title = titleStack[stackDepth];
				titleStack[stackDepth] = null;
				setTitle(title);
				restoreOverlays(overlayStacks[stackDepth]);
				overlayStacks[stackDepth] = null;
			}
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// "selStop" carries a stop row id left in preferences. It is reset to -1 before use so
			// it is consumed only once.
			int siteId = Long.valueOf(
					prefs.getLong("selStop", -1)).intValue();
			if (siteId >= 0) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("selStop", -1L);
				editor.commit();
				StopDatabase.getInstance(getApplicationContext());
				StopOverlayItem item = loadStop(siteId,
						preferArrows);
				// In journey mode, while a slot is being chosen, the stop fills that slot.
				// Otherwise it is remembered for a departures view, and the map centres on it.
				if (item != null && (mode == 4)
						&& (selectingFrom || selectingTo)) {
					showStopOnMap(item, true);
				} else if (item != null) {
					pendingStop = item;
					centerMapOn(item.getPoint());
				}
			}
		}
		addRefreshOverlay();
	}

	private void addRefreshOverlay() {
		RefreshOverlay refresh = new RefreshOverlay(this);
		refresh.initialise();
		refresh.enable();
		refresh.start();
		overlays.add(refresh);
	}

	/**
	 * Fills whichever slot is being selected with a new pin for the stop, then frames the map.
	 * When inTransfer is true, the selecting flags are cleared after filling. When it is false,
	 * the flags stay set, so the next stop replaces the pin again.
	 */
	final void showStopOnMap(StopOverlayItem item, boolean inTransfer) {
		boolean changed = false;
		if (selectingFrom) {
			fromStop = new AlternatePinItem(this, item, true);
			selectingFrom = !inTransfer;
			updateFromLabel();
			changed = true;
		}
		if (selectingTo) {
			toStop = new AlternatePinItem(this, item, false);
			selectingTo = !inTransfer;
			updateToLabel();
			changed = true;
		}
		if (changed) {
			// With both ends set, the map animates to their midpoint and zooms to fit both. For
			// example, latitudes 51500000 and 51520000 give a midpoint of 51510000 and a span of
			// 20000. With one end set, it centres on that end.
			if (fromStop != null) {
				if (toStop != null) {
					GeoPoint g1 = fromStop.getPoint();
					GeoPoint g2 = toStop.getPoint();
					int latMin = Math.min(g1.getLatitudeE6(),
							g2.getLatitudeE6());
					int lngMin = Math.min(g1.getLongitudeE6(),
							g2.getLongitudeE6());
					int latMax = Math.max(g1.getLatitudeE6(),
							g2.getLatitudeE6());
					int lngMax = Math.max(g1.getLongitudeE6(),
							g2.getLongitudeE6());
					GeoPoint midPoint = new GeoPoint(
							(latMin + latMax) / 2, (lngMin + lngMax) / 2);
					mapController.animateTo(midPoint);
					mapController.zoomToSpan(latMax - latMin, lngMax - lngMin);
				} else {
					centerMapOn(fromStop.getPoint());
				}
			} else if (toStop != null) {
				centerMapOn(toStop.getPoint());
			}
		} else {
			centerMapOn(item.getPoint());
		}
		refreshOverlays();
	}

	/**
	 * Turns a location fix into a "my location" stop pin. It reuses or creates a database row and
	 * may look up an address for it.
	 */
	protected final void showMyLocation(Location l) {
		int lat = (int) (l.getLatitude() * 1E6);
		int lon = (int) (l.getLongitude() * 1E6);
		Time t = new Time();
		String tz = t.timezone;
		t.set(l.getTime());
		t.switchTimezone(tz);

		// The code drops the last two digits of each microdegree value, so fixes in the same
		// 100-microdegree cell share one row. For example, 51.5012345 and -0.1234567 become
		// 51501234 and -123456, and then "L1515012-1234", since integer division truncates toward
		// zero.
		String stopCode = "L1" + (lat / 100) + (lon / 100);
		String name = getString(R.string.text_my_current_loc);
		String desc = t
				.format(getString(R.string.text_your_location));
		String type = "M";
		String bearing = null;
		StopOverlayItem item = new StopOverlayItem(this,
				"L1", -1, stopCode, lat, lon, type, bearing, false);
		item.name = name;
		item.street = desc;
		try {
			StopDatabase.getInstance(getApplicationContext());
			Cursor c = StopDatabase.queryStop(stopCode, fullStopColumns);
			if (c != null) {
				// An existing row supplies the id, type, name and stored coordinates, which
				// replace the fix's values.
				if (c.moveToFirst()) {
					item.stopId = c.getInt(c.getColumnIndex("rowid"));
					item.typeCode = c.getString(c.getColumnIndex("Type"));
					name = c.getString(c.getColumnIndex("Desc1"));
					item.name = name;
					lat = c.getInt(c.getColumnIndex("LatE6"));
					lon = c.getInt(c.getColumnIndex("LngE6"));
				}
				c.close();
			}
			// stopId is still the -1 passed to the constructor unless the lookup above found a row.
			// Only then is a new row inserted.
			if (item.stopId < 0) {
				item.stopId = StopDatabase.insertStop(stopCode,
						getString(R.string.text_unknown_address), desc, lat,
						lon, type, "L1", "", null, null, true);
			}
		} catch (Exception e) {
			// do nothing - it is not critical that we save this location
		}
		showStopOnMap(item, false);
		// An address is looked up only when the name is still a placeholder: the current-location
		// text or the unknown-address text.
		if (autoAddresses) {
			if (name.equals(getString(R.string.text_my_current_loc))
					|| name.equals(getString(R.string.text_unknown_address))) {
				showDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
				GeocodeTask gt = new GeocodeTask();
				gt.setListener(new MyLocationAddressCallback(this, stopCode,
						item));
				gt.execute(getApplicationContext(), lat, lon);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In journey mode, Back closes the panel and leaves the activity open.
		if (mode == 4) {
			resetMode();
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) journeyPanelInner
					.getLayoutParams();
			int distanceY = p.topMargin + journeyPanelInner.getHeight();
			slideJourneyPanelIn(distanceY);
		} else {
			startActivity(mapManagerIntent);
			// Otherwise the map manager is started. When MapManager.launchMode is 1 or less, this
			// activity finishes and gives up one stack level.
			if (MapManager.launchMode <= 1) {
				stackDepth--;
				finish();
			}
		}

	}

	/**
	 * Builds the parcel list that stands for the current overlays, in list order. Overlays of
	 * other types add nothing.
	 */
	private ArrayList collectOverlayStates() {
		ArrayList states = new ArrayList();
		for (Iterator<Overlay> iter = overlays.iterator(); iter.hasNext();) {
			Overlay next = iter.next();
			// Stop overlays close their balloon before saving. A pin overlay is saved only as an
			// empty marker and comes back as a fresh DragPinOverlay. Route overlays save their own
			// parcel.
			if (next instanceof StopOverlay)
				((StopOverlay) next).clearFocus();
			if (next instanceof PinOverlay)
				states.add(new ParcelableStopsOverlay());
			if (next instanceof RouteOverlay)
				states.add(((RouteOverlay) next).toParcelable());
		}
		return states;
	}

	/**
	 * Appends rebuilt overlays to the current list; a null list does nothing. A route parcel with
	 * an operator becomes a service route, and one without becomes an itinerary leg. Each route is
	 * followed by a stops overlay built from its segments.
	 */
	private void restoreOverlays(ArrayList parcelOverlays) {
		if ((parcelOverlays != null) && (overlays != null)) {
			for (Iterator iter = parcelOverlays.iterator(); iter.hasNext();) {
				Object o = iter.next();
				if (o != null) {
					if (o instanceof ParcelableStopsOverlay) {
						overlays.add(new DragPinOverlay(this,
								getResources().getDrawable(
										R.drawable.marker_stop_yellow)));
					}
					if (o instanceof ParcelableRouteOverlay) {
						RouteOverlay r;
						if (((ParcelableRouteOverlay) o).operator != null)
							r = new RouteOverlay(this,
									((ParcelableRouteOverlay) o).id,
									((ParcelableRouteOverlay) o).serviceNo,
									((ParcelableRouteOverlay) o).operator,
									((ParcelableRouteOverlay) o).destination,
									((ParcelableRouteOverlay) o).time,
									((ParcelableRouteOverlay) o).journey,
									((ParcelableRouteOverlay) o).verified,
									((ParcelableRouteOverlay) o).isRail,
									((ParcelableRouteOverlay) o).journeyState);
						else
							r = new RouteOverlay(this,
									((ParcelableRouteOverlay) o).id,
									((ParcelableRouteOverlay) o).leg);
						overlays.add(r);
						RouteStopsOverlay overlay = new RouteStopsOverlay(this, getResources()
								.getDrawable(R.drawable.marker_stop_yellow));
						overlay.addStops(r.segments);
						overlays.add(overlay);
					}
				}
			}
		}
	}

	/**
	 * Saves the map state into slot stackDepth, then empties the overlay list. At depth 10 nothing
	 * is saved and the overlays stay as they are.
	 */
	final void pushNavigationState() {
		if (stackDepth < 0)
			stackDepth = 0;
		if (stackDepth < 10) {
			overlayStacks[stackDepth] = collectOverlayStates();
			overlays.clear();
			latStack[stackDepth] = mapView.getMapCenter().getLatitudeE6();
			lngStack[stackDepth] = mapView.getMapCenter().getLongitudeE6();
			zoomStack[stackDepth] = mapView.getZoomLevel();
			modeStack[stackDepth] = mode;
			titleStack[stackDepth] = title;
			stackDepth++;
		}

	}

	/**
	 * The map library asks this; the answer is false.
	 */
	public boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Reads preferences on every start, so changes made in the Preferences screen apply on return.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		journeyOptions = prefs.getInt("jpOptions",
				journeyOptions);
		maxWalkTime = prefs.getInt("maxWalkTime", maxWalkTime);
		maxChanges = prefs.getInt("maxChanges", maxChanges);
		walkSpeed = prefs.getInt("walkSpeed",
				walkSpeed);
		autoAddresses = prefs.getBoolean("autoAddresses", true);
		preferArrows = prefs.getBoolean("preferArrows", false);
		zoomStreet = prefs.getBoolean("zoomStreet", true);
		useCustomPicker = prefs.getBoolean("useCustomDatePicker", true) ? 1 : 0;
		// The cached picker dialogs are removed so they are rebuilt with the current
		// useCustomPicker choice.
		try {
			removeDialog(R.id.DIALOG_DATE_PICKER);
		} catch (Exception e) {
			// ignore
		}
		try {
			removeDialog(R.id.DIALOG_TIME_PICKER);
		} catch (Exception e) {
			// ignore
		}
		try {
			launchChoice = Integer.parseInt(prefs.getString("launchChoice",
					String.valueOf(launchChoice)));
		} catch (Exception e) {
			Log.d("TransportLocator", "Invalid pinSavePref string in xml?");
		}
		// The stop types shown are built from the access preferences. "L1", "L2" and "L3" are
		// added whichever flags are set.
		stopFilter = new LineList(this);
		stopTypes = new ArrayList();
		if (prefs.getBoolean("busAccess", true)) {
			stopTypes.add("BCT");
			stopTypes.add("BCT");
			stopTypes.add("BCP");
			stopTypes.add("BCS");
			stopTypes.add("BCQ");
			stopTypes.add("BCE");
			stopTypes.add("GBCS");
		}
		if (prefs.getBoolean("metroAccess", true)) {
			stopTypes.add("GTMU");
			stopTypes.add("GUGD");
		}
		if (prefs.getBoolean("trainAccess", true)) {
			stopTypes.add("GRLS");
			stopTypes.add("MOG");
			stopTypes.add("MDL");
			stopTypes.add("MEL");
		}
		if (prefs.getBoolean("ferryAccess", true)) {
			stopTypes.add("FER");
			stopTypes.add("FBT");
		}
		if (prefs.getBoolean("planeAccess", false)) {
			stopTypes.add("GAT");
		}
		if (prefs.getBoolean("telecabineAccess", false)) {
			stopTypes.add("LPL");
		}
		stopTypes.add("L1");
		stopTypes.add("L2");
		stopTypes.add("L3");
		groupStops = prefs.getBoolean("groupStops", true);
		// When grouping is off, groupedStopTypes is null rather than empty.
		if (groupStops) {
			groupedStopTypes = new ArrayList();
			if (prefs.getBoolean("busAccess", true)) {
				groupedStopTypes.add("GBCS");
				groupedStopTypes.add("GCLS");
				groupedStopTypes.add("GCCH");
				groupedStopTypes.add("BCT");
				groupedStopTypes.add("BCP");
			}
			if (prefs.getBoolean("metroAccess", true)) {
				groupedStopTypes.add("GTMU");
				groupedStopTypes.add("GUGD");
			}
			if (prefs.getBoolean("trainAccess", true)) {
				groupedStopTypes.add("GRLS");
				groupedStopTypes.add("MOG");
				groupedStopTypes.add("MDL");
				groupedStopTypes.add("MEL");
			}
			if (prefs.getBoolean("ferryAccess", true)) {
				groupedStopTypes.add("FER");
				groupedStopTypes.add("FBT");
			}
			if (prefs.getBoolean("planeAccess", false)) {
				groupedStopTypes.add("GAIR");
			}
			if (prefs.getBoolean("telecabineAccess", false)) {
				groupedStopTypes.add("GLCB");
			}
			groupedStopTypes.add("L1");
			groupedStopTypes.add("L2");
			groupedStopTypes.add("L3");
		} else {
			groupedStopTypes = null;
		}
		try {
			mapTapChoice = Integer.parseInt(prefs.getString("mapTapChoice",
					String.valueOf(mapTapChoice)));
		} catch (Exception e) {
			Log.d("TransportLocator", "Invalid onTapChoice?");
		}
		adManager.setNetwork(adPlacementKey);
		// Ad placement gets the last known location when a tracker exists.
		if (locationTracker != null)
			adManager.placeAd(this,
					(ViewGroup) findViewById(R.id.bannerAdArea),
					locationTracker.getLastLocation());
		else
			adManager.placeAd(this,
					(ViewGroup) findViewById(R.id.bannerAdArea), null);
	}

	/**
	 * Clears any leftover downloading dialog and reloads the display preferences. It then searches
	 * the visible area, finds the pin overlay and sets which controls the current mode shows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			removeDialog(R.id.DIALOG_DOWNLOADING);
		} catch (Exception e) {
			// do nothing
		}
		toAuthTag = Preferences.getToAuthLevel(getApplicationContext(), false) >= 4 ? getString(R.string.authtag_b)
				: getString(R.string.authtag_a);
		fromAuthTag = Preferences.getFromAuthLevel(getApplicationContext(), false) >= 4 ? getString(R.string.authtag_b)
				: getString(R.string.authtag_a);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		autoDownload = prefs.getBoolean("autoDownload", true);
		mapView.setTraffic(prefs.getBoolean("showTraffic", false));
		mapView.setScaleBarVisible(prefs.getBoolean("showScaleBar", false));
		mapView.setMapMoveListener(this);
		refreshOverlays();
		if (locationTracker != null) {
			if (trackInterval >= 0)
				locationTracker.startListening();
		}
		stopsOverlay = null;
		for (Iterator iter = overlays.iterator(); iter.hasNext();) {
			Overlay o = (Overlay) iter.next();
			if (o instanceof DragPinOverlay) {
				stopsOverlay = ((DragPinOverlay) o);
				break;
			}
		}
		switch (mode) {
		// Route and itinerary views hide the panel, the mode button and the pin box, and detach
		// the pin box's touch handling.
		case 1:
		case 2:
			if (journeyPanelInner.getVisibility() == View.VISIBLE)
				journeyPanelInner.setVisibility(View.GONE);
			modeButton.setVisibility(View.GONE);
			pinBoxView.setVisibility(View.GONE);
			pinBoxView.setOnTouchListener(null);
			break;
		case 3:
			if (journeyPanelInner.getVisibility() == View.VISIBLE)
				journeyPanelInner.setVisibility(View.GONE);
			modeButton.setVisibility(View.GONE);
			pinBoxView.setVisibility(View.VISIBLE);
			pinBoxView.setOnTouchListener(this);
			break;
		// Journey mode shows the panel fully open at margin 0. A departure below 1000 ms is
		// treated as unset and moved to now.
		case 4:
			JourneyPlanViewer.applyModeMask(findViewById(R.id.journeySpecInner), 
					journeyOptions);
			updateFromLabel();
			updateToLabel();
			if (departureTime.toMillis(true) < Long
					.valueOf(1000)) {
				departureTime.setToNow();
				updateDateTimeButtons();
			}
			updateDateTimeButtons();
			if (journeyPanelInner.getVisibility() != View.VISIBLE) {
				journeyPanelInner.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) journeyPanel
						.getLayoutParams();
				p.topMargin = 0;
				journeyPanel.setLayoutParams(p);
				modeButton.setVisibility(View.VISIBLE);
			}
			pinBoxView.setVisibility(View.VISIBLE);
			pinBoxView.setOnTouchListener(this);
			break;
		// Normal mode hides the panel but keeps the pin box and mode button available.
		default:
			if (journeyPanelInner.getVisibility() == View.VISIBLE)
				journeyPanelInner.setVisibility(View.GONE);
			pinBoxView.setVisibility(View.VISIBLE);
			pinBoxView.setOnTouchListener(this);
			modeButton.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Each pin overlay starts a stop search over the map's visible rectangle, computed from the
	 * centre and spans as in the refresh menu item. Synchronized so concurrent callers do not run
	 * the searches at the same time.
	 */
	@Override
	public final synchronized void refreshOverlays() {
		if (overlays != null)
			for (Iterator<Overlay> iter = overlays.iterator(); iter.hasNext();) {
				Overlay overlay = iter.next();
				if (overlay instanceof PinOverlay) {
					int latSpan = mapView.getLatitudeSpan();
					int lngSpan = mapView.getLongitudeSpan();
					GeoPoint centerPoint = mapView.getMapCenter();
					int minLatE6 = centerPoint.getLatitudeE6() - (latSpan / 2);
					int minLngE6 = centerPoint.getLongitudeE6() - (lngSpan / 2);
					PinOverlay s = (PinOverlay) overlay;
					s.startSearch(minLatE6, minLngE6, minLatE6
							+ latSpan, minLngE6 + lngSpan);
				}
			}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listening stops on pause. onResume restarts it when trackInterval is 0 or more.
		if (locationTracker != null)
			locationTracker.stopListening();
	}

	@Override
	protected void onDestroy() {
		mapView.cleanup();
		if (pinBoxView != null)
			pinBoxView.setOnTouchListener(null);
		super.onDestroy();
	}

	/**
	 * The old-location message is rebuilt on each showing because the fix's age changes.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case R.id.DIALOG_TIME_PICKER:
		case R.id.DIALOG_DATE_PICKER:
			switch (useCustomPicker) {
			// A non-zero useCustomPicker runs configure and then falls through into case 0's break.
			// The platform pickers need no preparation.
			default:
				((CustomDatePicker) dialog).configure(this, departureTime,
						this, 0);
			case 0:
				break;
			}
			break;
		case R.id.DIALOG_OLD_LOCATION:
			if (locationTracker != null) {
				Location l = locationTracker.getLastLocation();
				if (l != null) {
					int age = (int) (System.currentTimeMillis() - l.getTime());
					age /= 1000;
					String message = null;
					if (l.hasAccuracy()) {
						message = getResources().getString(
								R.string.message_old_location_acc);
						// Ages above 119 s are shown in whole minutes. For example, 150 s gives "2
						// mins", while 119 s stays "119 secs". The accuracy is cast to whole
						// metres.
						message = String.format(message, new Object[] {
								(age > 119 ? ((age / 60) + " mins") : (age
										+ " secs")), (int) l.getAccuracy() });
					} else {
						message = getResources().getString(
								R.string.message_old_location);
						message = String
								.format(message, new Object[] { (age > 119 ? ((age / 60) + " mins")
										: (age + " secs")) });
					}
					((AlertDialog) dialog).setMessage(message);
				}
			}
			break;
		}
	}

	/**
	 * Builds each dialog once per id. Text fixed here, such as the missing-spec message, stays
	 * until the dialog is removed.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
		case R.id.DIALOG_CONNECTION_PROBLEM:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_warning)
					.setMessage(R.string.message_no_internet)
					.setPositiveButton(R.string.option_check_settings,
							new MapWirelessSettingsListener(this))
					.setNegativeButton(R.string.option_cancel, null).create();
			break;
		case R.id.DIALOG_DOWNLOADING:
			dialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.message_fetching), true,
					true);
			dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.LEFT);
			break;
		case R.id.DIALOG_FETCHING_ITINERARIES:
			dialog = ProgressDialog
					.show(this,
							"",
							getResources().getString(
									R.string.text_fetching_itinaries),
							true, true);
			break;
		case R.id.DIALOG_NO_LOCATION:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_warning)
					.setMessage(R.string.message_no_location)
					.setPositiveButton(R.string.option_check_settings,
							new MapLocationSettingsListener(this))
					.setNegativeButton(R.string.option_cancel, null).create();
			break;
		case R.id.DIALOG_SEARCHING_FOR_LOCATION:
			searchingDialog = new ProgressDialog(this);
			searchingDialog.setIndeterminate(true);
			searchingDialog.setMessage(getResources().getString(
					R.string.message_searching_for_location));
			searchingDialog.setButton(
					getResources().getString(R.string.option_cancel),
					new CancelSearchListener(this));
			searchingDialog.setCancelable(true);
			searchingDialog
					.setOnCancelListener(new CancelSearchCancelListener(this));
			dialog = searchingDialog;
			break;
		case R.id.DIALOG_OLD_LOCATION:
			// If the tracker has no fix, age_string stays empty and the message without accuracy
			// is used.
			int age = 0;
			String age_string = "";

			Location l = null;
			if (locationTracker != null) {
				if (locationTracker.getLastLocation() != null) {
					l = locationTracker.getLastLocation();
					age = (int) (System.currentTimeMillis() - locationTracker
							.getLastLocation().getTime());
					age /= 1000;
					age_string = (age > 119 ? ((age / 60) + " mins")
							: (age + " secs"));
				}
			}

			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_warning)
					.setMessage(
							l == null || !l.hasAccuracy() ? String.format(
									getResources().getString(
											R.string.message_old_location),
									age_string) : String.format(
									getResources()
											.getString(
													R.string.message_old_location_acc),
									age_string, (int) l.getAccuracy()))
					.setPositiveButton(R.string.option_yes,
							new LocationChoiceListener(this))
					.setNeutralButton(R.string.option_check_settings,
							new LocationSettingsStopListener(this))
					.setNegativeButton(R.string.option_cancel,
							new StopTrackingListener(this)).create();
			break;
		case R.id.DIALOG_DATE_PICKER:
			switch (useCustomPicker) {
			default:
				dialog = new CustomDatePicker(this);
				break;
			case 0: {
				int year = departureTime.year;
				int month = departureTime.month;
				int day = departureTime.monthDay;
				dialog = new DatePickerDialog(this, this, year, month, day);
				break;
			}
			}
			break;
		case R.id.DIALOG_TIME_PICKER:
			switch (useCustomPicker) {
			default:
				dialog = new CustomDatePicker(this);
				break;
			case 0: {
				int hourOfDay = departureTime.hour;
				int minute = departureTime.minute;
				dialog = new TimePickerDialog(this, this, hourOfDay, minute,
						true);
				break;
			}
			}
			break;
		case R.id.DIALOG_MISSING_SPEC:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_warning)
					.setPositiveButton(R.string.option_ok, null)
					.setMessage(
							(fromStop == null) ? R.string.text_from_needed
									: R.string.text_to_needed).create();
			break;
		case R.id.DIALOG_SEARHCING_FOR_ADDRESS:
			dialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.message_searching_for_address), true, false);
			dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.LEFT);
			break;
		case R.id.DIALOG_SELECT_TRACK_ME_INTERVAL:
			CharSequence[] items = getResources().getStringArray(
					R.array.trackChoices);
			String[] values = getResources().getStringArray(
					R.array.trackChoiceValues);
			int index = 0;
			// Finds the entry whose value equals trackInterval. When none matches, the loop ends
			// at the array length and the index drops back to the last entry.
			for (; (index < values.length)
					&& (trackInterval != Integer.parseInt(values[index])); index++) {
			}
			if (index == values.length)
				index--;
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.message_choose_tracking_interval)
					.setSingleChoiceItems(items, index,
							new TrackIntervalListener(this, values)).create();
			break;
		case R.id.DIALOG_NO_ITINERARIES:
			builder = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_warning)
					.setNeutralButton(R.string.option_mobile,
							new OpenWebsiteListener(this))
					.setNegativeButton(R.string.option_cancel,
							new NoopClickListener(this));
			// A "tdlnk" message saved by onPlanLoaded replaces the default no-route text.
			if (noDirectRouteMessage == null)
				builder.setMessage(R.string.message_no_direct_route);
			else
				builder.setMessage(noDirectRouteMessage);
			dialog = builder.create();
			break;
		// Any other id gets a generic warning.
		default:
			builder = new AlertDialog.Builder(this);
			dialog = builder
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_warning)
					.setMessage(R.string.message_unknown)
					.setPositiveButton(R.string.option_check_settings,
							new DismissListener(this))
					.setNegativeButton(R.string.option_retry, null).create();
			break;
		}
		return dialog;
	}

	/**
	 * Saves a user-chosen place as a new stop row, marks it used and adds its pin to stopsOverlay.
	 * Unlike showMyLocation, the code uses the full microdegree values. It returns null when there
	 * is no stopsOverlay or the database fails, but the map centres on the point in every case.
	 */
	private StopOverlayItem addStopAt(GeoPoint g, String name, String description) {
		StopOverlayItem item = null;
		if (stopsOverlay != null) {
			int lat = g.getLatitudeE6();
			int lon = g.getLongitudeE6();
			String stopCode = "L1" + lat + lon;
			try {
				StopDatabase.getInstance(getApplicationContext());
				int rowId = StopDatabase.insertStop(stopCode, name, description,
						lat, lon, "F", "L1", "", null, null, true);
				StopDatabase.markUsed(rowId);
				item = new StopOverlayItem(this, "L1",
						rowId, stopCode, lat, lon, "F", null, false);
				stopsOverlay.addOverlayItem(item,
						false, false, true);
			} catch (Exception e) {
				Toast.makeText(
						this,
						"Sorry, an unexpected database problem has been encountered. Please uninstall, then reinstall the App to repair. Sorry for the inconvenience.",
						Toast.LENGTH_LONG).show();
			}
		}
		centerMapOn(g);
		return item;
	}

	final void handleViewUri(Uri u) {
		// The last path segment selects the action: "I" locates the user, "F" opens favourites,
		// and "R" or "S" followed by digits loads that stop row. Any other segment is queried as a
		// content URI.
		String code = u.getLastPathSegment();
		if (code.equals("I")) {
			startLocationSearch();
		} else if (code.equals("F")) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("selStop", -1L);
			editor.commit();
			pushNavigationState();
			Intent i = new Intent(getApplicationContext(),
					FavouritesListViewer.class);
			i.setAction("ACTION_CHOOSE_B");
			startActivity(i);
		} else if (code.matches("[RS][0-9]+")) {
			StopDatabase.getInstance(getApplicationContext());
			// The pattern leaves only digits after the first letter. For example, "S123" loads row
			// 123.
			int siteId = Integer.valueOf(code.substring(1)).intValue();
			StopOverlayItem item = loadStop(siteId, preferArrows);
			if (item != null && mode == 4) {
				showStopOnMap(item, true);
			} else if (item != null) {
				centerMapOn(item.getPoint());
				if (overlays != null) {
					// pendingStop is set if any route-stops or stop overlay is present.
					for (Iterator iter = overlays.iterator(); iter.hasNext();) {
						Overlay overlay = (Overlay) iter.next();
						if (overlay instanceof RouteStopsOverlay) {
							pendingStop = item;
						} else if (overlay instanceof StopOverlay) {
							pendingStop = item;
						}
					}
				}
			}
		} else {
			// Other URIs are queried for a row. Columns 1 and 2 are used as name and description,
			// and columns 3 and 4 as latitude and longitude in microdegrees. In journey mode the
			// place becomes a pin; otherwise the map only centres there.
			Cursor c = getContentResolver().query(u, null, null, null, null);
			if (c.getCount() > 0) {
				c.moveToFirst();
				GeoPoint p = new GeoPoint(c.getInt(3),
						c.getInt(4));
				if (mode == 4) {
					StopOverlayItem item = addStopAt(p,
							c.getString(1), c.getString(2));
					if (item != null)
						showStopOnMap(item, true);
				} else {
					centerMapOn(p);
				}
			}
			c.close();
		}
	}

	/**
	 * The progress dialog is removed even if the activity is finishing. Ids -12 and -8 show the
	 * connection dialog.
	 */
	@Override
	public final void onPlanLoaded(long journeyId, List journeys,
			HashMap routeCache, ArrayList messages, String departureStamp) {
		try {
			removeDialog(R.id.DIALOG_FETCHING_ITINERARIES);
		} catch (Exception e1) {
			// do nothing
		}
		journeyPlanTask = null;
		if (!isFinishing())
			switch ((int) journeyId) {
			case -12:
			case -8:
				showDialog(R.id.DIALOG_CONNECTION_PROBLEM);
				break;
			default:
				// With no plans or a negative id, a three-message "tdlnk" reply is kept for the
				// no-itineraries dialog. Other messages are shown one by one when shouldShow
				// allows. With no messages at all, the no-itineraries dialog appears.
				if (journeys.isEmpty() || (journeyId < 0)) {
					if ((messages != null) && (messages.size() == 3)
							&& ((JourneyMessage) messages.get(0)).messageId
									.equals("tdlnk")) {
						noDirectRouteMessage = ((JourneyMessage) messages
								.get(0)).content;
						noDirectRouteDetail = ((JourneyMessage) messages
								.get(1)).content;
						noDirectRouteInfo = ((JourneyMessage) messages.get(2)).content;
					} else if ((messages != null) && (messages.size() > 0)) {
						for (Iterator iter = messages.iterator(); iter
								.hasNext();) {
							JourneyMessage message = (JourneyMessage) iter.next();
							if (message.shouldShow(this) && !isFinishing())
								message.show(this);
						}
					} else {
						showDialog(R.id.DIALOG_NO_ITINERARIES);
					}
				} else {
					if ((messages != null) && (messages.size() > 0)) {
						for (Iterator iter = messages.iterator(); iter
								.hasNext();) {
							JourneyMessage message = (JourneyMessage) iter.next();
							if (message.shouldShow(this) && !isFinishing())
								message.show(this);
						}
					}
					// On success, messages are shown, the map state is pushed, and the plan viewer
					// opens with the journey id.
					pushNavigationState();
					Intent i = new Intent(getApplicationContext(),
							JourneyPlanViewer.class);
					i.setAction("ACTION_NEW");
					i.putExtra("eu.obsalin.JOURNEY_ID", journeyId);
					startActivity(i);
				}
				break;
			}
	}

	/**
	 * Builds a pin from a stop row, reading columns by name in the constructor's order: type, row
	 * id, code, latitude, longitude, bearing and indicator. It returns null when the row is
	 * missing or any exception occurs.
	 */
	private StopOverlayItem loadStop(int siteId, boolean forceArrow) {
		StopOverlayItem item = null;
		try {
			Cursor c = StopDatabase.queryStop(siteId, fullStopColumns);
			if (c != null) {
				if (c.moveToFirst()) {
					item = new StopOverlayItem(this,
							c.getString(c.getColumnIndex("Type")),
							c.getInt(c.getColumnIndex("rowid")),
							c.getString(c.getColumnIndex("Atco")),
							c.getInt(c.getColumnIndex("LatE6")),
							c.getInt(c.getColumnIndex("LngE6")),
							c.getString(c.getColumnIndex("Bearing")),
							c.getString(c.getColumnIndex("Ind")), forceArrow);
					item.name = c.getString(c.getColumnIndex("Desc1"));
					item.street = c.getString(c.getColumnIndex("Desc2"));
				}
				c.close();
			}
		} catch (Exception e) {
			// failure here is not critical
		}
		return item;
	}
}
