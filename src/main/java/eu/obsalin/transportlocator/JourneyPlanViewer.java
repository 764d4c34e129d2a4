package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>Journey planning activity. Lets the user choose the 'From' and 'To' stops,
 * the departure date and time and the route options, fetches itineraries in the
 * background and lists them. Also offers public static tables used elsewhere,
 * such as the icons and labels for each mode of transport.</p>
 * 
 * @see ItineraryViewer
 * @see Trip
 * @see JourneyPlanTask
 */
public class JourneyPlanViewer extends ActionBarActivity
          implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, LocationListener, 
                     OnItemSelectedListener, PickedTimeListener, OnTouchListener, OnItemClickListener, OnItemLongClickListener,
                     JourneyPlanCallback, Callback
{

	ProgressDialog progressDialog;

	Location lastLocation;
	LocationTimeoutTask timeoutTask;
	
	static MediaPlayer alarmPlayer = null;

	/** Icons for each mode of transport, by mode index.
	 */
	static int[] modeIcons = {
		R.drawable.marker_stop_dot_green,
		R.drawable.ic_use_rail,
		R.drawable.ic_use_dlr,
		R.drawable.ic_use_uground,
		R.drawable.ic_use_overground,
		R.drawable.ic_use_tram,
		R.drawable.ic_use_bus,
		R.drawable.ic_use_bus,
		R.drawable.ic_use_coach,
		R.drawable.ic_use_cable,
		R.drawable.ic_use_ferry,
		R.drawable.marker_stop_dot_green,
		R.drawable.ic_use_bus,
		R.drawable.marker_airport,
		R.drawable.marker_airport,
		R.drawable.marker_ped_small,
		R.drawable.marker_ped_small,
		R.drawable.marker_airport,
		R.drawable.marker_airport,
		R.drawable.marker_airport
	};

	/** Maps mode codes to indices into the icon and label tables.
	 */
	protected static final SparseIntArray modeCodes = new ModeCodeMap();
	public static final int defaultOptions = TransportRegistry.bus.modeFlag+1+TransportRegistry.coach.modeFlag+TransportRegistry.tram.modeFlag;
	
	/** Labels for each mode of transport, aligned with the icons.
	 */
	static int[] modeLabels = {
		R.string.mot_texta_bus,
		R.string.mot_texta_rail,
		R.string.mot_texta_dlr,
		R.string.mot_texta_uground,
		R.string.mot_texta_oground,
		R.string.mot_texta_tram,
		R.string.mot_texta_bus,
		R.string.mot_texta_bus,
		R.string.mot_texta_coach,
		R.string.mot_texta_cable,
		R.string.mot_texta_ferry,
		R.string.mot_texta_taxi,
		R.string.mot_texta_busr,
		R.string.mot_texta_stay_seated,
		R.string.mot_texta_secure,
		R.string.mot_texta_walk,
		R.string.mot_texta_walk,
		R.string.mot_texta_ride_with_bike,
		R.string.mot_texta_walk_with_bike,
		R.string.mot_texta_bike
	};
		
	/** The following array is used to issue an alarm warning to inform the user
	 *  that their itinerary is about to start (i.e. they may be running out of 
	 *  time to get to their first stop.)
	 */
	static final int[] countdownSteps = new int[] { 
 		5 *60000, 
		10*60000, 
		15*60000, 
		20*60000,
		30*60000,
		60*60000 
	};

	/** Columns read from the favourites store when loading a stop.
	 */
	public static final String[] stopColumns = {
		"rowid",
		"Atco",
		"Desc1",
		"Desc2",
		"LatE6",
		"LngE6", 
		"Type", 
		"Bearing", 
		"Ind"
	};

	/**
	 * Stops and releases the alarm sound, if one is playing.
	 */
	static void stopAlarm() {
		if(alarmPlayer != null) {
			try {
				alarmPlayer.stop();
			} catch(Exception e) {
				Log.d("JourneyPlanViewer", "failed to stop media player");
			} finally {
				// release runs even if stop throws. The field is then cleared so the next
				// countdown dialog builds a fresh player.
				alarmPlayer.release();
			}
			alarmPlayer = null;
		}
	}

	/**
	 * Sets up options menu from res/menu/jp_menu.xml
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.jp_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Receives callbacks from options menu defined in res/menu/jp_menu.xml
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		int itemId = item.getItemId();
				
		if(itemId == R.id.menu_launch_preferences) {
			this.startActivity(new Intent(this.getApplicationContext(), Preferences.class));
		} else if(itemId == R.id.menu_pt_options) {
			this.startActivity(new Intent(this, TransportOptionsManager.class));
		} else if(itemId == R.id.menu_launch_map) {
			Intent i = new Intent(getIntent());
			i.setClass(this.getApplicationContext(), MapManager.class);
			i.setAction("ACTION_STOPS");
			startActivity(i);
		} else if(itemId == R.id.menu_launch_my_places) {
			startActivity(new Intent(this.getApplicationContext(), FavouritesListViewer.class));
		} else if(itemId == R.id.menu_launch_my_journeys) {
			Intent i = new Intent(getIntent());
			i.setClass(this.getApplicationContext(), JourneyListViewer.class);
			i.setAction("ACTION_CHOOSE");
			startActivityForResult(i, 1);
		} else {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * The adapter holds this list. A null entry marks the row that fetches later itineraries.
	 */
	List itineraries = new ArrayList();
	int pendingScroll = 0;
	HashMap textMap = new HashMap();

	Time timestamp = new Time();
	Time departureTime = new Time();
	Time nowTime = new Time();
	String timezone = departureTime.timezone;

	private String authTag;
	private BaseAdapter adapter;

	ArrayList messages = new ArrayList();

	BalloonOverlayItem fromStop;
	BalloonOverlayItem toStop;
	boolean editingFrom = false;
	boolean editingTo = false;

	/**
	 * -1 means no stored journey.
	 */
	long journeyId = -1;
	long itineraryId = -1;
	/**
	 * Index into countdownSteps, or -1 when none.
	 */
	int alarmChoice = -1;

	/**
	 * Bit 0 is the 'Leaving' flag. Preferences saved as jpOptions replace this start value in
	 * onStart.
	 */
	int options = defaultOptions;
	String credit = null;

	/**
	 * These three are positions in the route option arrays, set by onItemSelected and read from
	 * preferences in onStart.
	 */
	int maxChanges = 2;
	int maxWalkTime = 1;
	int walkSpeed = 1;
	int textRes = R.string.text_jp_start;
	boolean autoAddresses = true;
	boolean preferCountdown = false;
	int datePickerMode = 1;
	boolean preferOneLine = false;

	int mostChanges = 0;

	TranslateAnimation slideIn = new SlideInFromTopAnimation(this);
	TranslateAnimation slideOut = new SlideOutToTopAnimation(this);

	boolean locationRequested = false;

	/**
	 * Receives the departure date and time chosen in the custom picker dialog.
	 */
	@Override
	public final void onTimePicked(Time time, int id) {
		departureTime.set(time);
		this.updateDateTime();
	}

    /**
     * @see  #onCreateDialog(int)
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int monthDay) {
		departureTime.year = year;
		departureTime.month = month;
		departureTime.monthDay = monthDay;
		updateDateTime();
    }

/**
     * @see  #onCreateDialog(int)
     */
    @Override
	public void onTimeSet(TimePicker view, int hour, int minute) {
		departureTime.hour = hour;
		departureTime.minute = minute;
		updateDateTime();
	}

    /**
     * Starts the address search, with a query that tells whether both the 'From' and
     * the 'To' address are being set.
     */
	@Override
	public boolean onSearchRequested() {
		
		SearchManager mnr = (SearchManager)this.getSystemService(Context.SEARCH_SERVICE);

		// The two queries differ only in length: two spaces when both ends are being set, one
		// otherwise.
		if(editingFrom && editingTo) {
			mnr.startSearch("  ", true, this.getComponentName(), null, false);
		} else {
			mnr.startSearch(" ", true, this.getComponentName(), null, false);
		}

		return true;
	}

	/**
	 * Receives Click events from various push buttons
	 */
	public void onViewClick(View clickedButton) {

		int clickedId = clickedButton.getId();

		// Select desired behaviour based on clicked button 
		if(clickedId == R.id.reset) {

			fromStop = null;
			toStop = null;
			
			updateFromButton(false);
			updateToButton(false);

			departureTime.setToNow();
			updateDateTime();
			
			itineraries.clear();
			messages.clear();
			textMap.clear();
			
			textRes = R.string.text_jp_new_plan;

			refreshScreen();

			journeyId = -1;

		// Swap 'From' and 'To' addresses		
		} else if(clickedId == R.id.swapFromToButton) {
			
			BalloonOverlayItem temp = fromStop;

			fromStop = toStop;
			toStop = temp;
			updateFromButton(false);
			updateToButton(false);

		// Initiate 'From' address search
		} else if(clickedId == R.id.fromText) {

			editingFrom = true;
			editingTo = false;
			onSearchRequested();

		// Initiate 'To' address search
		} else if(clickedId == R.id.toText) {

			editingFrom = false;
			editingTo = true;
			onSearchRequested();

		// Start Journey Plan search
		} else if(clickedId == R.id.getPlansButton) {

			if(this.fromStop == null || toStop == null) {
				removeDialog(R.id.DIALOG_MISSING_SPEC);
				showDialog(R.id.DIALOG_MISSING_SPEC);
				return;
			}
			
			Iterator iItinerary = itineraries.iterator();
			Trip itinerary = null;
			
			// If the user has assigned an alarm to any itineraries, warn them
			// instead of running a new query that would replace those itineraries

			while(iItinerary.hasNext()) {
				
				itinerary = (Trip)iItinerary.next();

				if(itinerary != null && itinerary.alarms > 0) {
					showDialog(R.id.DIALOG_ALARMS_SET);
					return;
				}
			}
			
			// A departure already in the past is moved to now before the query.
			nowTime.setToNow();
			if(departureTime.before(nowTime)) {
				departureTime.setToNow();
				updateDateTime();
			}
			
			// Fetch journey plans in the background while a progress dialog is shown
			
			showDialog(R.id.DIALOG_FETCHING_ITINERARIES);
			// itineraries is the list the adapter was built on, so it is cleared in place and the
			// adapter told. The task fills a new list, which onPlanLoaded moves into it on this
			// thread; the text map and message list are replaced, and the task fills the new ones.
			itineraries.clear();
			adapter.notifyDataSetChanged();
			pendingScroll = 0;
			textMap = new HashMap();
			messages = new ArrayList();
			planTask = new JourneyPlanTask();
			planTask.setCallback(this);
			// The stored spinner positions index these choice arrays and must stay within their
			// bounds.
			planTask.execute(
				this.getApplicationContext(), 
				authTag, 
				fromStop, 
				toStop, 
				options, 
				departureTime, 
				getResources().getStringArray(R.array.itMaxWalkTimeChoices)[maxWalkTime],
				getResources().getStringArray(R.array.itMaxChangesChoices)[maxChanges],
				getResources().getStringArray(R.array.itWalkSpeedChoiceValues)[walkSpeed],
				new ArrayList(), 
				textMap, 
				messages);

		// 'Leaving' toggle button sets bit 0 of the options and stores them
		} else if(clickedId == R.id.toDepart) {
			
			if(((ToggleButton)clickedButton).isChecked()) {
				// onStart reads jpOptions back, and refreshViews sets the toggle from bit 0.
				options = options | 1;
			} else {
				options = options & ~1;
			}

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
			Editor edit = settings.edit();
			edit.putInt("jpOptions", options);
			edit.commit();

		// Define current location as either 'From' or 'To' address
		} else if(clickedId == R.id.getMeSomehere) {

			// Both flags are set, so the current location fills From and the address chosen in the
			// search that follows fills To. Whichever arrives second starts the plan.
			editingFrom = true;
			editingTo = true;
			fromStop = null;
			toStop = null;
			startLocationSearch(true);
			onSearchRequested();

		// Start the transport options activity
		} else if(clickedId == R.id.optionsMain) {

			startActivity(new Intent(this, TransportOptionsManager.class));				

		// Start the 'My Journeys' activity
		} else if(clickedId == R.id.myJourneysMain) {

			Intent i = new Intent(getIntent());
			i.setClass(this.getApplicationContext(), JourneyListViewer.class);
			i.setAction("ACTION_CHOOSE");
			startActivityForResult(i, 1);

		// Start the 'My Places' activity
		} else if(clickedId == R.id.myPlacesMain) {

			startActivity(new Intent(this.getApplicationContext(), FavouritesListViewer.class));

		// Show the departure time picker
		} else if(clickedId == R.id.time) {
			showDialog(R.id.DIALOG_TIME_PICKER);	

		// Show the departure date picker
		} else if(clickedId == R.id.date) {
			showDialog(R.id.DIALOG_DATE_PICKER);	

		// Retrieve and set the currently selected journey plan search options
		} else if(clickedId == R.id.journeyOptionsButton) {
			Intent i = new Intent(this, TransportOptionsManager.class);
			i.putExtra("options", options);
			startActivity(i);

		}
	}

	/**
	 * Creates the dialogs used by this activity. Date and time are entered with
	 * DatePickerDialog or TimePickerDialog when the custom date picker is turned
	 * off in the preferences, otherwise with CustomDatePicker.
	 * 
	 * @see DatePickerDialog
	 * @see TimePickerDialog
	 * @see CustomDatePicker
	 */
	@Override
	public Dialog onCreateDialog(int id) {

		Dialog ret = null;

		if(id == R.id.DIALOG_MISSING_SPEC) {
			ret = new AlertDialog.Builder(JourneyPlanViewer.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_warning)
				.setPositiveButton(R.string.option_ok, null)
				.setMessage(fromStop==null?R.string.text_from_needed:R.string.text_to_needed)
				.create();
		} else if(id == R.id.DIALOG_DATE_PICKER) {
			switch(datePickerMode) {
				default:
					ret = new CustomDatePicker(this);
					break;
				case 0:
					ret = new DatePickerDialog(
						this, 
						this, 
						departureTime.year, 
						departureTime.month, 
						departureTime.monthDay
					);
					break;
			}
		} else if(id == R.id.DIALOG_TIME_PICKER) {
			switch(datePickerMode) {
				default:
					ret = new CustomDatePicker(this);
					break;
				case 0:
					ret = new TimePickerDialog(
						this, 
						this, 
						departureTime.hour, 
						departureTime.minute, 
						true
					);
					break;
			}
		} else if(id == R.id.DIALOG_CONNECTION_PROBLEM) {
			ret = new AlertDialog.Builder(JourneyPlanViewer.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.message_no_internet)
				.setPositiveButton(R.string.option_check_settings, new WirelessSettingsDialogListener(this))
				.setNegativeButton(R.string.option_cancel, null)
				.create();			
		} else if(id == R.id.DIALOG_FETCHING_ITINERARIES) {
			ret = ProgressDialog.show(
				this, 
				"", 
				getResources().getString(R.string.text_fetching_itinaries), 
				true,
				true
			);
		} else if(id == R.id.DIALOG_SEARHCING_FOR_ADDRESS) {
			ret = ProgressDialog.show(
				this, 
				"",
				getResources().getString(R.string.message_searching_for_address), 
				true,
				true
			);
		} else if(id == R.id.DIALOG_RETRIEVING_JRNY) {
			ret = ProgressDialog.show(
				this, 
				"", 
				getResources().getString(R.string.text_retrieving), 
				true,
				true
			);
			ret.getWindow().setGravity(Gravity.BOTTOM | Gravity.LEFT);
		} else if(id == R.id.DIALOG_NO_LOCATION) {
			ret = new AlertDialog.Builder(JourneyPlanViewer.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.message_no_location)
				.setPositiveButton(R.string.option_check_settings, new LocationSettingsClickListener(this))
				.setNegativeButton(R.string.option_cancel, null)
				.create();				
		} else if(id == R.id.DIALOG_OLD_LOCATION) {
			ret = new AlertDialog.Builder(JourneyPlanViewer.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_warning)
				.setMessage(oldLocationMessage(getResources(), lastLocation))
				.setPositiveButton(R.string.option_yes, new JourneyPlanRetryListener(this))
				.setNeutralButton(R.string.option_check_settings, new LocationSettingsDialogListener(this))
				.setNegativeButton(R.string.option_cancel, null)
				.create();				
		} else if(id == R.id.DIALOG_SEARCHING_FOR_LOCATION) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(getResources().getString(R.string.message_searching_for_location));
			progressDialog.setButton(getResources().getString(R.string.option_cancel), new JourneyPlanSearchCancelListener(this));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new JourneyPlanSearchDismissListener(this));
			ret = progressDialog;
		} else if(id == R.id.DIALOG_COUNTDOWN_NOTIFY) {

			ret = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_attention)
				.setMessage(
					String.format(
						getResources().getString(R.string.message_itinerary_to_start), 
						countdownSteps[alarmChoice]/60000
					)
				).setPositiveButton(getResources().getString(R.string.option_ok), new JourneyPlanCountdownListener(this))
				.create();

			// alarmPlayer is static, so one alarm sound at most plays across instances. stopAlarm
			// releases it and sets it back to null.
			if(alarmPlayer == null) {
				alarmPlayer = new MediaPlayer();
				Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if(uri==null) {
					uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					if(uri==null) {
						uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					}
				}
				try {
					alarmPlayer.setDataSource(this, uri);
					AudioManager audioMnr = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
					// When the alarm stream is muted, nothing plays and no timer starts.
					if(audioMnr.getStreamVolume(AudioManager.STREAM_ALARM)!=0) {
						alarmPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
						alarmPlayer.prepare();
						alarmPlayer.setLooping(true);

						// Example: a 20000 ms sound gives times 4 and a timer of 80000 ms. A
						// 120000 ms sound gives times 1 and 90000 ms. A duration of 0 throws
						// ArithmeticException before start(); the catch absorbs it and nothing
						// plays.
						int millis = alarmPlayer.getDuration();
						int times = Math.max(1, 90000/millis);
						millis = Math.min(90000, times * millis);

						alarmPlayer.start();
						new AlarmSoundTimer(this, millis).start();
					}
				} catch(Exception e) {
					System.out.println("OOPS");
				}
			}
			
		} else if(id == R.id.DIALOG_ALARMS_SET) {

			ret = new AlertDialog.Builder(JourneyPlanViewer.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.message_alarms_set)
				.setPositiveButton(R.string.option_ok, null)
				.create();

		} else {
			ret = new AlertDialog.Builder(JourneyPlanViewer.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.title_warning)
				.setMessage(R.string.message_unknown)
				.setPositiveButton(R.string.option_check_settings, null)
				.setNegativeButton(R.string.option_retry, null)
				.create();
		}
		return ret;
	}

	/**
	 * The old-location warning: the fix's age, with its accuracy when it has one. A null fix
	 * gives the warning with an empty age.
	 */
	static String oldLocationMessage(Resources res, Location location) {
		String ago = "";
		if(location != null) {
			// Example: 150 s shows "2 mins"; anything up to 119 s shows seconds.
			int t = (int)(System.currentTimeMillis() - location.getTime())/1000;
			ago = t > 119 ? t/60 + " mins" : t + " secs";
		}
		return location != null && location.hasAccuracy()
			? String.format(res.getString(R.string.message_old_location_acc), ago, (int)location.getAccuracy())
			: String.format(res.getString(R.string.message_old_location), ago);
	}

	@Override
	public void onPrepareDialog(int id, Dialog d) {
		if(id == R.id.DIALOG_OLD_LOCATION) {
			if(lastLocation != null) {
				((AlertDialog)d).setMessage(oldLocationMessage(getResources(), lastLocation));
			}
		} else if(id == R.id.DIALOG_DATE_PICKER || id == R.id.DIALOG_TIME_PICKER) {
			// The custom picker is reconfigured with departureTime on every showing. The platform
			// pickers keep the values they were built with.
			switch(datePickerMode) {
				default:
					CustomDatePicker tpd = (CustomDatePicker)d;
					tpd.configure(this, departureTime, this, 0);
					break;
				case 0:
					break;
			}
		}		
	}

	/**
	 * Retains state information via a JourneyPlanState class instance
	 * 
	 * @see  JourneyPlanState
	 * @see  JourneyPlanState#applyTo(JourneyPlanViewer)
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return new JourneyPlanState(this, this);
	}

	/**
	 * Saves minimum state information to Bundle so state can be restored 
	 * reliably after re-start
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		if(fromStop != null) {
			savedInstanceState.putInt("fromId", fromStop.stopId);
		}
		if(toStop != null) {
			savedInstanceState.putInt("toId", toStop.stopId);
		}
		if(timestamp != null) {
			savedInstanceState.putLong("timestamp", timestamp.toMillis(true));
		}
		if(departureTime != null) {
			savedInstanceState.putLong("departingAt", departureTime.toMillis(true));
		}		

		savedInstanceState.putLong("journeyId", journeyId);
		savedInstanceState.putBoolean("inFrom", editingFrom);
		savedInstanceState.putBoolean("inTo", editingTo);
		savedInstanceState.putInt("options", options);
		savedInstanceState.putInt("maxChanges", maxChanges);
		savedInstanceState.putInt("maxWalkTime", maxWalkTime);
		savedInstanceState.putInt("walkSpeed", walkSpeed);
		savedInstanceState.putInt("textRes", textRes);
		savedInstanceState.putLong("itineraryId", itineraryId);
		savedInstanceState.putInt("alarmChoice", alarmChoice);
	}

	/**
	 * Sets up the user interface defined in res/layout/journey_plans.xml,
	 * then restores retained or saved state, or applies the stops and
	 * journey passed in the launching intent.
	 * 
	 * @see  #onRetainNonConfigurationInstance()
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// finish() does not end onCreate; the rest of it still runs after the result is set.
		if(Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			 
			 Intent.ShortcutIconResource icon = 
				 Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launch3);
			 
			 Intent intent = new Intent();
			 Intent launchIntent = new Intent(this, AppEntryPoint.class);
			 launchIntent.setAction("ACTION_S_CUT");
			 intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
			 intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.getResources().getString(R.string.title_last_journey));
			 intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			 setResult(RESULT_OK, intent);
			 finish();
		}
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.journey_plans);
		ListView lv = (ListView)findViewById(R.id.listView);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);

		specContainer = (ViewGroup)findViewById(R.id.journeySpec);
		innerSpec = (ViewGroup)findViewById(R.id.journeySpecInner);
		modeButton = (View)findViewById(R.id.jpModeButton);
		modeButton.setOnTouchListener(this);

		// In landscape the inner spec panel starts hidden and is revealed by dragging the mode
		// button.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			innerSpec.setVisibility(View.GONE);
		}

		ViewGroup vg = (ViewGroup)findViewById(R.id.listViewContainer);
		RelativeLayout.LayoutParams rlps = (RelativeLayout.LayoutParams)vg.getLayoutParams();
		// Passing 0 removes ALIGN_PARENT_TOP, so the list sits below the spec panel.
		rlps.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
		rlps.addRule(RelativeLayout.BELOW, R.id.journeySpec);
		vg.setLayoutParams(rlps);

		int rfAdFreeStatus = Preferences.getRfAdFreeStatus(this.getApplicationContext(), false); 
		// refreshScreen places ads only with authtag_a, that is, when rfAdFreeStatus is below 4.
		authTag = rfAdFreeStatus>=4?
			getString(R.string.authtag_b):getString(R.string.authtag_a);

		preferOneLine = getResources().getBoolean(R.bool.prefer_one_line);
		
		// Check for retained state information and if it is available 
		// simply retrieve it and re-apply it to the object
		Object retainedInstance = getLastNonConfigurationInstance();

		// Retained state already holds the itineraries, so only a new adapter is needed. Otherwise
		// the list starts empty and any journey is reloaded by id.
		if(retainedInstance != null) {

			JourneyPlanState state = (JourneyPlanState)retainedInstance;
			state.applyTo(this);
			adapter = new JourneyPlanAdapter(this, this, itineraries);
			lv.setAdapter(adapter);

		} else {

			itineraries = new ArrayList();
			adapter = new JourneyPlanAdapter(this, this, itineraries);
			lv.setAdapter(adapter);

			if(savedInstanceState != null) {

				long savedJourneyId = savedInstanceState.getLong("journeyId", -1);
				if(savedJourneyId >= 0) {
					new JourneyLoadTask(this, false).execute(savedJourneyId);
				}

				// Stops are saved by id only and reloaded from StopDatabase, which must be open
				// before loadStop.
				int fromId = savedInstanceState.getInt("fromId", -1);
				if(fromId >= 0) {
					StopDatabase.open(getApplicationContext());
					fromStop = loadStop(fromId);
				}
				int toId = savedInstanceState.getInt("toId", -1);
				if(toId >= 0) {
					StopDatabase.open(getApplicationContext());
					toStop = loadStop(toId);
				}
				long timestamp = savedInstanceState.getLong("timestamp", -1);
				if(timestamp >= 0) {
					this.timestamp.set(timestamp);
				}				

				long departingAt = savedInstanceState.getLong("departingAt", -1);
				if(departingAt >= 0) {
					this.departureTime.set(departingAt);
				}				

				this.editingFrom = savedInstanceState.getBoolean("inFrom", editingFrom);
				this.editingTo = savedInstanceState.getBoolean("inTo", editingFrom);

				this.options = savedInstanceState.getInt("options"      , options); 
				this.maxChanges = savedInstanceState.getInt("maxChanges", maxChanges); 
				this.maxWalkTime = savedInstanceState.getInt("maxWalkTime", maxWalkTime); 
				this.walkSpeed = savedInstanceState.getInt("walkSpeed", walkSpeed); 

				this.textRes = savedInstanceState.getInt("textRes", textRes); 
				
				this.itineraryId = savedInstanceState.getLong("itineraryId", itineraryId); 
				alarmChoice = savedInstanceState.getInt("alarmChoice", alarmChoice);
					
			} else {

				Intent i = getIntent();

				journeyId = i.getLongExtra("eu.obsalin.JOURNEY_ID", -1);
				if(journeyId >= 0) {
					new JourneyLoadTask(this, true).execute(journeyId);
				} else {

					startLocationSearch(false);
					
					nowTime.setToNow();
					if(departureTime.before(nowTime)) {
						departureTime.setToNow();
					}
					
					int fromId = i.getIntExtra("eu.obsalin.FROM_STOP_ID", -1);
					if(fromId >= 0) {
						StopDatabase.open(getApplicationContext());
						fromStop = loadStop(fromId);
						updateFromButton(false);
					}
			
					int toId = i.getIntExtra("eu.obsalin.TO_STOP_ID", -1);
					if(toId >= 0) {
						StopDatabase.open(getApplicationContext());
						toStop = loadStop(toId);
						this.updateToButton(false);
					}

					// ACTION_NEW with either stop missing starts a blank plan.
					if((fromStop == null || toStop == null) && "ACTION_NEW".equals(getIntent().getAction())) {
						resetPlan();
					}					
				}
			}
		}
		
		if("ACTION_ALARM".equals(this.getIntent().getAction())) {
			handleIntent(getIntent(), false);
		}
	}

	View modeButton;
	ViewGroup innerSpec;
	ViewGroup specContainer;

	boolean dragging = false;
	private int dragStartY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;

		// Only the mode button starts a drag. Once dragging, events from any view move the panel
		// until ACTION_UP, and every one of them is consumed.
		if(v == modeButton && !dragging) {

			switch(event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN: {

					RelativeLayout.LayoutParams rlp = 
						(RelativeLayout.LayoutParams)specContainer.getLayoutParams();
					
					if(innerSpec.getVisibility() != View.VISIBLE) {
						
						View container = findViewById(R.id.journeySpecInner);
						applyModeMask(container, options);
						innerSpec.setVisibility(View.VISIBLE);
						rlp.topMargin = -500;
						specContainer.setLayoutParams(rlp);
						specContainer.invalidate();
						dragStartY = (int)event.getRawY();
					} else {
						// Offsets the start so yMove begins at the currently visible height (ph +
						// topMargin), and a drag continues from where the panel already is.
						dragStartY = (int)event.getRawY() - rlp.topMargin - innerSpec.getHeight();
					}
						
					dragging = true;
					break;
				}
			}
			ret = true;

		} else if(dragging) {
			
			int yMove = (int)event.getRawY() - dragStartY;

			switch(event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_MOVE: {

					RelativeLayout.LayoutParams rlp = 
						(RelativeLayout.LayoutParams)specContainer.getLayoutParams();

					int ph = innerSpec.getHeight();
					if(ph > 0) {
						// topMargin stays between -ph and 0. Example: ph 300 and yMove 120 give
						// -180, so 120 pixels show. Any yMove of 300 or more gives 0, the panel
						// fully shown.
						rlp.topMargin = Math.min(yMove, ph) - ph;
						specContainer.setLayoutParams(rlp);
						specContainer.invalidate();
					}
					break;
				}

				case MotionEvent.ACTION_UP: {

					dragging = false;

					View container = findViewById(R.id.journeySpecInner);
					applyModeMask(container, options);
					innerSpec.setVisibility(View.VISIBLE);
					int ph = innerSpec.getHeight();
					// Dragged less than half way: slide the panel back up out of view
					if(yMove <= ph/2) {

						RelativeLayout.LayoutParams rlp = 
							(RelativeLayout.LayoutParams)specContainer.getLayoutParams();
						
						// h is the visible part of the panel. Example: ph 300 and topMargin -150
						// give 150. A release at exactly ph/2 still hides the panel.
						int h = ph + rlp.topMargin;
						
						FrameLayout vg = (FrameLayout)findViewById(R.id.listViewContainer);
						RelativeLayout.LayoutParams rlps = (RelativeLayout.LayoutParams)vg.getLayoutParams();
						// While the panel is hidden, the list is aligned to the parent's top
						// instead of below the panel. onCreate applies the opposite pair of rules.
						rlps.addRule(RelativeLayout.BELOW, 0);
						rlps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						vg.setLayoutParams(rlps);
						vg.invalidate();

						slideOut = new SlideDownAnimation(this, -h);
						slideOut.setAnimationListener(new ContainerExpandAnimationListener(this, vg));
						
						specContainer.startAnimation(slideOut);
						
					} else {
						
						RelativeLayout.LayoutParams rlp = 
							(RelativeLayout.LayoutParams)specContainer.getLayoutParams();
						
						int h = -rlp.topMargin;

						slideIn = new TranslateAnimation(0, 0, 0, h);
						slideIn.setDuration(200);
						slideIn.setAnimationListener(new ContainerResetAnimationListener(this));

						specContainer.startAnimation(slideIn);

					}
					break;
				}
			}
			ret = true;
		}
		return ret;
	}
	
	/** Resets an existing plan retrieval setting by clearing the currently selected 'To'/'From'
	 *  addresses and currently set itineraries ready to start anew.
	 */
	private void resetPlan() {
		// Unlike the reset button, this changes state only; the screen catches up on the next
		// refreshViews.
		journeyId = -1;
		itineraries.clear();
		pendingScroll = 0;
		fromStop = null;
		toStop = null;
		departureTime.setToNow();
		textRes = R.string.text_jp_new_plan;
	}

	/** Handles chosen addresses, search queries, new plan requests and
	 *  itinerary alarms delivered to the running activity.
	 */
	@Override
    public void onNewIntent(Intent intent) { 
		
		if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			handleUri(intent.getData());
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			
			String query = intent.getStringExtra(SearchManager.QUERY);
			Uri uri = Uri.parse(  
			    "content://" + getString(R.string.search_authority) + "/jp/" +  
			    SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50");
			
			showDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
			new PlannerAddressSearchTask(this, uri, query).execute();

		} else if ("ACTION_NEW".equals(intent.getAction())) {
			resetPlan();
			// A journey given with the new plan is loaded, as onCreate does.
			journeyId = intent.getLongExtra("eu.obsalin.JOURNEY_ID", -1);
			if(journeyId >= 0) {
				new JourneyLoadTask(this, true).execute(journeyId);
			}
		} else if ("ACTION_ALARM".equals(intent.getAction())) {
			handleIntent(intent, true);
		}
    } 
	
	/** Applies a chosen address or stop as the 'From' or 'To' stop, or starts
	 *  choosing one from the current location, the map or the favourites.
	 */
	void handleUri(Uri rawUri) {
		BalloonOverlayItem stop = null;
		int stopId = -1;
		
		// I, M and F are the special last segments; the M and F choosers answer with request code
		// 0 in onActivityResult. The URI must have a path segment.
		String nextPath = rawUri.getLastPathSegment();
		
		// Use the current location
		if(nextPath.equals("I")) {
			startLocationSearch(true);
		} else if(nextPath.equals("M")) {
			Intent i = new Intent(this.getApplicationContext(), MapManager.class);
			i.setAction("ACTION_CHOOSE");
			startActivityForResult(i, 0);
		} else if(nextPath.equals("F")) {
			Intent i = new Intent(this.getApplicationContext(), FavouritesListViewer.class);
			i.setAction("ACTION_CHOOSE");
			startActivityForResult(i, 0);
		} else {
			// The rest of the segment must be a decimal int, or Integer.valueOf throws
			// NumberFormatException.
			if(nextPath.startsWith("R", 0) || nextPath.startsWith("S", 0)) {
				StopDatabase.open(getApplicationContext());
				stopId = Integer.valueOf(nextPath.substring(1)).intValue();
				stop = this.loadStop(stopId);

				// editingTo is checked first, so with both flags set a chosen address becomes the
				// To stop. The plan is then fetched once From is known.
				if(editingTo) {
					this.toStop = stop;
					updateToButton(false);
				} else {
					fromStop = stop;
					updateFromButton(false);
				}
				
				if(editingFrom && editingTo && fromStop != null) {
					onViewClick(findViewById(R.id.getPlansButton));
				}
			} else {
				Cursor cursor = getContentResolver().query(rawUri, null, null, null, null);
				if(cursor.getCount() > 0) {
					cursor.moveToFirst();
					int latE6 = cursor.getInt(cursor.getColumnIndex("LATITUDE"));
					
					// A row with latitude 999000000 is ignored and changes neither stop.
					if(latE6 != 999000000) {

						int lngE6 = cursor.getInt(cursor.getColumnIndex("LONGITUDE"));
						String name = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
						String town = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2));
						int id = -1;
						
						// Example: latE6 51500000 and lngE6 -120000 give "L151500000-120000".
						// Unlike applyLocation, this key is not rounded.
						String stopKey = "L1" + latE6 + lngE6;
						
						try {
							StopDatabase.open(this.getApplicationContext());

							id = StopDatabase.insertStop(
								stopKey,
								name,
								town,
								latE6,
								lngE6,
								"F",
								"L1",
								"",
								null,
								null,
								true
							);
							StopDatabase.markUsed(id);
						} catch (Exception e) {}
						
						// id stays -1 if the store insert threw.
						stop = new BalloonOverlayItem("L1", id, stopKey, latE6, lngE6, "X", null, false);
						stop.name = name;
						stop.street = town;

						if(this.editingTo) {
							toStop = stop;
							updateToButton(false);
						} else {
							fromStop = stop;
							updateFromButton(false);
						}
					}
				}
				cursor.close();

				if(editingFrom && editingTo && fromStop != null) {
					onViewClick(findViewById(R.id.getPlansButton));
				}
			}
		}		
	}

	private void startLocationSearch(boolean userInitiated) {
		locationRequested = userInitiated;
		LocationManager mnr = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		
		lastLocation = LocationOverlay.findBestLastLocation(mnr);
		
		if(lastLocation == null) {
			startLocationUpdates(mnr, userInitiated);
		} else {
			// A last known fix older than 10 s is not applied directly; fresh updates are
			// requested instead. endLocationSearch applies the same 10 s limit.
			if(lastLocation.getTime() < System.currentTimeMillis() - 10000) {
				startLocationUpdates(mnr, userInitiated);
			} else {
				applyLocation(lastLocation);
			}
		}		
	}
	
	private void startLocationUpdates(LocationManager mnr, boolean userInitiated) {
		String provider = null;
		int activeCount = 0;
		
		gpsUsed = false;
		Iterator<String> iProvider = mnr.getProviders(true).iterator();
		while(iProvider.hasNext()) {
			provider = iProvider.next();
			// A minimum time and distance of 0 ask for every update from every enabled provider.
			// endLocationSearch removes them all.
			mnr.requestLocationUpdates(provider, 0, 0, this);
			if(provider.equals(LocationManager.GPS_PROVIDER)) {
				gpsUsed = true;
			}
			activeCount++;
		}

		// provider holds the last one iterated, so when there is one provider it is that one. With
		// none, or only the passive provider, the search ends at once and endLocationSearch reports a
		// missing or old location.
		if(activeCount == 0 || (activeCount == 1 && provider.equals(LocationManager.PASSIVE_PROVIDER))) {
			locationRequested = userInitiated;
			endLocationSearch();
		} else {
			if(userInitiated) {
				showDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION);
			}

			locationRequested = userInitiated;
			// At most one timeout task runs; a search started while one is pending reuses it. It runs
			// on the pool, so its 30 s wait does not hold up the serial executor of the other tasks.
			if(timeoutTask == null) {
				timeoutTask = new LocationTimeoutTask();
				timeoutTask.setListener(this);
				timeoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0, 30000);
			}
		}
	}
	
	/**
	 * Ends the location search and uses the last location found, or tells the
	 * user that none or only an old one is available.
	 */
	@Override
	final public void endLocationSearch() {

		if(timeoutTask != null) {
			timeoutTask.setListener(null);
			timeoutTask = null;
		}

		LocationManager mnr = (LocationManager)JourneyPlanViewer.this.getSystemService(Context.LOCATION_SERVICE);

		mnr.removeUpdates(JourneyPlanViewer.this);
		
		try { this.removeDialog(R.id.DIALOG_SEARCHING_FOR_LOCATION); } catch(Exception e) {}
		// Only user-initiated searches show a result or a warning. A background search started
		// from onCreate just leaves lastLocation set.
		if(!isFinishing() && locationRequested) {
			
			if(lastLocation == null) {
				showDialog(R.id.DIALOG_NO_LOCATION);
			} else if(lastLocation.getTime() < System.currentTimeMillis() - 10000) {
				showDialog(R.id.DIALOG_OLD_LOCATION);
			} else {
				applyLocation(lastLocation);
			}
		}		
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		float accuracy = location.getAccuracy();
		long timeStamp = location.getTime();

		float lastAccuracy = lastLocation==null?0:lastLocation.getAccuracy();
		long lastTimeStamp = lastLocation==null?0:lastLocation.getTime();
		
		// Accepts the new fix in these cases: there is none yet; it comes from the same provider;
		// it adds an accuracy the old fix lacked; it is more accurate and at most 10 s older; it
		// has equal accuracy and is newer; or the old fix is stale and this one is fresh and over
		// 10 s newer.
		if(lastLocation == null
			|| location.getProvider().equals(lastLocation.getProvider())
			|| (lastAccuracy == 0 && accuracy > 0)
			|| (accuracy > 0 && accuracy < lastAccuracy && timeStamp > lastTimeStamp - 10000)
			|| (accuracy == lastAccuracy && timeStamp > lastTimeStamp)
			|| (lastTimeStamp < System.currentTimeMillis() - 10000 && timeStamp > lastTimeStamp + 10000 && timeStamp > System.currentTimeMillis() - 10000)
		) {
			lastLocation = location;

			// Ends the search early on a good enough fix. Without GPS, any fix under 1000 m
			// accuracy qualifies; from GPS, only one under 50 m. Otherwise the search continues
			// until endLocationSearch is called.
			if((!gpsUsed && location.hasAccuracy() && location.getAccuracy() < 1000)
				|| (location.getProvider().equals(LocationManager.GPS_PROVIDER) && location.hasAccuracy() && location.getAccuracy() < 50)){

				if(timeoutTask != null) {
					timeoutTask.cancel(true);
					timeoutTask.setListener(null);
				}
				endLocationSearch();
			} else {
				if(progressDialog != null) {
					// The positive button is the one set with setButton in onCreateDialog. It is
					// relabelled as soon as any accepted fix arrives.
					progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.option_accept);
					if(location.hasAccuracy()) {
						progressDialog.setMessage(
							String.format(
								getResources().getString(R.string.text_location_obtained), 
								(int)location.getAccuracy()
							)
						);
					} else {
						progressDialog.setMessage(
							getResources().getString(R.string.text_location_rough)
						);
					}
				}
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	private boolean gpsUsed = false;
	protected final void applyLocation(Location location) {

		String title;
		String details;
		int latE6;
		int lngE6;
		int id = -1;
		if(editingFrom || editingTo) {
			latE6 = (int)(location.getLatitude()*1E6);
			lngE6 = (int)(location.getLongitude()*1E6);

			Time timestamp = new Time();
			timestamp.set(location.getTime());
			
			title = getString(R.string.text_my_current_loc);
			details = timestamp.format(getString(R.string.text_your_location));
		
			// Dividing by 100 rounds the key to 1e-4 degree, so nearby fixes share one stored row.
			// Example: latE6 51501234 and lngE6 -123456 give "L1515012-1234", since division
			// truncates toward zero.
			String stopId = "L1" + latE6/100 + lngE6/100;

			try {
				StopDatabase.open(this.getApplicationContext());
				Cursor prevStop = StopDatabase.queryStop(stopId, stopColumns);
				// An existing row wins: its title and stored coordinates replace the fresh fix.
				if(prevStop != null) {
					if(prevStop.moveToFirst()) {
						id = prevStop.getInt(prevStop.getColumnIndex("rowid"));
						title = prevStop.getString(prevStop.getColumnIndex("Desc1"));									
						latE6 = prevStop.getInt(prevStop.getColumnIndex("LatE6"));
						lngE6 = prevStop.getInt(prevStop.getColumnIndex("LngE6"));
					}
					prevStop.close();
				}
				if(id < 0) {
					id = StopDatabase.insertStop(stopId, title, details, latE6, lngE6, "M", "L1", "", null, null, true);
				}
		
				BalloonOverlayItem locationStop = new BalloonOverlayItem("L1", id, stopId, latE6, lngE6, "M", null, false);
				locationStop.name = title;
				locationStop.street = details;

				// With both editing flags set, as after "get me somewhere", the location becomes
				// the From stop.
				if(this.editingFrom) {
					this.fromStop = locationStop;
					updateFromButton(true);
				} else {
					toStop = locationStop;
					updateToButton(true);
				}

				if(editingFrom && editingTo && toStop != null) {
					onViewClick(findViewById(R.id.getPlansButton));
				}

			} catch(Exception e) {}

			// Reverse geocoding runs only while the title is still a placeholder. The progress
			// dialog is skipped when both ends are being set.
			if(autoAddresses 
				&& (title.equals(getString(R.string.text_my_current_loc)) || title.equals(getString(R.string.text_unknown_address)))) {

				if(!editingFrom || !editingTo) {
					showDialog(R.id.DIALOG_SEARHCING_FOR_ADDRESS);
				}

				GeocodeTask task = new GeocodeTask();
				task.setListener(new AddressLookupCallback(this, stopId, details));
				task.execute(this.getApplicationContext(), latE6, lngE6);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		options = settings.getInt("jpOptions", options);
		maxWalkTime = settings.getInt("maxWalkTime", maxWalkTime);
		maxChanges = settings.getInt("maxChanges", maxChanges);
		walkSpeed = settings.getInt("walkSpeed", walkSpeed);
		// The custom picker (mode 1) is the default.
		datePickerMode = settings.getBoolean("useCustomDatePicker", true)?1:0;

		// Managed dialogs are built once per id. Removing them here makes the next showing use the
		// datePickerMode just read.
		try { removeDialog(R.id.DIALOG_DATE_PICKER); } catch(Exception e) {}
		try { removeDialog(R.id.DIALOG_TIME_PICKER); } catch(Exception e) {}
	}

	/**
	 * (Re)sets automatic address recognition based on user settings
	 * then calls <code>refreshViews()</code> to ensure all views are 
	 * consistent with any changes (for example if a transport select
	 * value is changed, it may not be immediately reflected in the
	 * view)
	 * @see #refreshViews()
	 */
	@Override
	public void onResume() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		autoAddresses = settings.getBoolean("autoAddresses", true);
		preferCountdown = settings.getBoolean("preferCountdown", false);
		
		refreshViews();
		
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

		if(resultCode == RESULT_OK) {
			int stopId;
			switch(requestCode) {
				case 0:
					stopId = data.getIntExtra("eu.obsalin.STOP_ID", -1);
					// A latitude of 0 means the stop is loaded by id; otherwise it is built from
					// the extras.
					if(stopId >= 0) {
						int stopLat = data.getIntExtra("eu.obsalin.STOP_LAT", 0);
						BalloonOverlayItem stop = null;
						if(stopLat == 0) {
							StopDatabase.open(this.getApplicationContext());
							stop = this.loadStop(stopId);
						} else {
							stop = new BalloonOverlayItem(
								data.getStringExtra("eu.obsalin.STOP_TYPE"), 
								stopId, 
								data.getStringExtra("eu.obsalin.STOP_ATCO"), 
								stopLat,
								data.getIntExtra("eu.obsalin.STOP_LNG", 0), 
								data.getStringExtra("eu.obsalin.STOP_BRNG"), 
								null, false
							);
							stop.name = data.getStringExtra("eu.obsalin.STOP_NAME");
							stop.street = data.getStringExtra("eu.obsalin.STOP_STREET");
						}
						
						if(stop != null) {
							if(editingTo) {
								this.toStop = stop;
								updateToButton(true);
							} else {
								fromStop = stop;
								updateFromButton(true);
							}
						}							

						if(editingFrom && editingTo && fromStop != null) {
							onViewClick(findViewById(R.id.getPlansButton));
						}
					} else {
						// A chooser that returns no stop reopens the address search, as does a
						// cancelled one.
						this.onSearchRequested();
					}
					break;
			
				case 1:
					journeyId = data.getLongExtra("eu.obsalin.JOURNEY_ID", -1);
					if(journeyId >= 0) {
						// The list is cleared and redrawn before the load starts, so old
						// itineraries do not stay on screen.
						itineraries.clear();
						pendingScroll = 0;
						adapter.notifyDataSetChanged();
						new JourneyLoadTask(this, true).execute(journeyId);
					}
					break;
			
			}
		} else {
			switch(requestCode) {
				case 0:
					this.onSearchRequested();
					break;
			
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView av, View view, int position, long id) {

		boolean ret = false;
		boolean[] set = new boolean[6];

		Trip itinerary = (Trip)itineraries.get(position);

		if(itinerary == null) {
			
		} else {
			long alarms = itinerary.alarms;
			int maxChoice = 0;
			nowTime.setToNow();
			long now = nowTime.toMillis(true) + 60000;

			for(int cs=0; cs<6; cs++) {
				// Bit cs of the itinerary's alarms marks countdown step cs as chosen. Any
				// non-zero value therefore means an alarm is set, and the check in onViewClick
				// relies on that.
				set[cs] = ((1<<cs) & alarms) > 0;
				if(set[cs]) {
					maxChoice = cs + 1;
				}
				// A step is offered while its alarm time is still more than a minute away.
				// Example: an itinerary starting in 25 minutes gives maxChoice 4 (5 to 20
				// minutes). Steps 30 and 60 are offered only if already chosen.
				if(itinerary.startTime.toMillis(true) - JourneyPlanViewer.countdownSteps[cs] > now) {
					maxChoice = cs + 1;
				}
			}
			
			// maxChoice counts how many leading entries of countdownChoices to show. That array
			// must list the steps in the same order as countdownSteps and hold at least six
			// entries.
			if(maxChoice > 0) {

				boolean[] choices = new boolean[maxChoice];
				System.arraycopy(set, 0, choices, 0, maxChoice);

				String[] countdownChoices = getResources().getStringArray(R.array.countdownChoices);
				String[] choiceSubset = new String[maxChoice];
				
				System.arraycopy(countdownChoices, 0, choiceSubset, 0, maxChoice);
				
				new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.message_set_itinerary_alarm)
					.setMultiChoiceItems(choiceSubset, choices, new ChoiceSelectionListener(this, set))
					.setPositiveButton(R.string.option_ok, new AlarmChoiceClickListener(this, set, itinerary, view))
					.setNegativeButton(R.string.option_cancel, null).show();

				ret = true;

			}
		}

		return ret;
	}	
	

	/** Clicking the empty entry that follows a list of itineraries fetches
	 *  itineraries starting five minutes after the one before it; clicking
	 *  an itinerary opens it.
	 */
	@Override
	public void onItemClick(AdapterView av, View view, int position, long id) {

		Trip itinerary = (Trip)itineraries.get(position);
		
		// position > 0 guarantees a previous itinerary to count from. Example: a start of 08:58
		// gives 09:03 once normalize carries the minutes.
		if(itinerary == null && position > 0) {
			itinerary = (Trip)itineraries.get(position-1);
			Time then = new Time();
			then.set(itinerary.startTime);
			then.minute += 5;
			then.normalize(true);
			
			showDialog(R.id.DIALOG_FETCHING_ITINERARIES);
			itineraries.clear();
			adapter.notifyDataSetChanged();
			textMap = new HashMap();
			messages = new ArrayList();
			planTask = new JourneyPlanTask();
			planTask.setCallback(this);
			planTask.execute(
				this.getApplicationContext(), 
				authTag, 
				fromStop, 
				toStop, 
				options, 
				then, 
				getResources().getStringArray(R.array.itMaxWalkTimeChoices)[maxWalkTime],
				getResources().getStringArray(R.array.itMaxChangesChoices)[maxChanges],
				getResources().getStringArray(R.array.itWalkSpeedChoiceValues)[walkSpeed],
				new ArrayList(), 
				textMap, 
				messages
			);

		} else {
			Intent i = new Intent(getIntent());
	
			// mostChanges is the most changes of an itinerary seen in refreshScreen, and nothing shown here
			// lowers it. With preferOneLine and no itinerary with a change, the map opens instead of the
			// itinerary view.
			if(this.preferOneLine && this.mostChanges <= 0) {
				i.setClass(getApplicationContext(), MapManager.class);
				i.setAction("ACTION_JRNY");
			} else {
				i.setClass(JourneyPlanViewer.this, ItineraryViewer.class);
			}
			i.putExtra("eu.obsalin.ITINERARY", ((Trip)itineraries.get(position)).id);
			startActivity(i);
		}
	}

	/** Stores the route options chosen in the spinners.
	 */
	@Override
	public void onNothingSelected(AdapterView av) {}
	@Override
	public void onItemSelected(AdapterView av, View view, int position, long id) {

		int viewId = av.getId();
		
		if(viewId == R.id.itMaxWalkTime) {
			maxWalkTime = position;
		} else if(viewId == R.id.itMaxChanges) {
			maxChanges = position;
		} else if(viewId == R.id.itWalkSpeed) {
			walkSpeed = position;
		}
	}

	/** Stores key state information as preferences to make sure best journey 
	 * is available when restarting this activity
	 */
	@Override
	public void onDestroy() { 
		super.onDestroy();

		// Cancelled and detached so the task no longer calls back into this instance, and the
		// location search it was timing is ended.
		if(timeoutTask != null) {
			timeoutTask.cancel(true);
			timeoutTask.setListener(null);
			timeoutTask = null;
			((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
		}
		
		if(isFinishing()) {
			// Only a finishing activity with a journey records lastJourney.
			if(journeyId >= 0) {
				try {
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
					Editor edit = settings.edit();
					edit.putLong("lastJourney", journeyId);
					edit.commit();
				} catch(Exception e) {}
			}
		}
	}

	/**
	 * Performs a sequence of operations to bring the user interface back
	 * in line with the properties again after returning from another 
	 * mini-activity, such as a bus stop chooser.
	 */
	protected final void refreshViews() {

		updateFromButton(false);
		updateToButton(false);
		updateDateTime();

		ToggleButton toDepart = (ToggleButton)findViewById(R.id.toDepart);
		toDepart.setChecked((options&1) != 0);
		applyModeMask(findViewById(R.id.contentRoot), options);
		refreshScreen();
	}

	/** Once the actual plan is available (or if none is found), this
	 *  method updates the user interface to reflect the change - i.e.
	 *  either making journey plans available, or making a message available
	 *  to indicate that no plan could be found.
	 */
	private void refreshScreen() {
		
		nowTime.setToNow();
		if(messages != null) {
			Iterator iMessage = messages.iterator();
			ResumeCallback callback;
			while(iMessage.hasNext()) {
				callback = (ResumeCallback)iMessage.next();
				if(callback.shouldShow(this) && !isFinishing()) {
					callback.show(this);
				}
			}
		}
		
		TextView tv;
		AdManager ad = AdManager.getInstance();
		if(getString(R.string.authtag_a).equals(authTag) && -1 != ad.network) {
			
			Location datumPoint = new Location(LocationManager.GPS_PROVIDER);
			
			if(toStop != null) {
				GeoPoint point = toStop.getPoint();
				datumPoint.setLatitude(point.getLatitudeE6()*1E-6);
				datumPoint.setLongitude(point.getLongitudeE6()*1E-6);
			}

			ad.placeAd(this, (ViewGroup)findViewById(R.id.bannerAdArea), datumPoint);
		}

		tv = (TextView)findViewById(R.id.credit_text);
		if(itineraries == null || itineraries.isEmpty()) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			
			// A null credit or "TMU" uses the default credit text.
			if(credit != null && !"TMU".equals(credit)) {
				if("TSE".equals(credit)) {
					tv.setText(
						String.format(
							getResources().getString(R.string.text_credit_tse), 
							timestamp.format("%d %b"), 
							timestamp.format("%H:%M")
						)
					);			
				} else if("TFL".equals(credit)) {
					tv.setText(
						new SpannableStringBuilder(
							getText(R.string.text_credit_generic_a)
						).append(" ")
						
						.append(
							getText(R.string.text_href_tfl)
						).append(" ")
						
						.append(
							String.format(
								getString(R.string.text_credit_generic_b), 
								timestamp.format("%d %b"), 
								timestamp.format("%H:%M")
							)
						)
					);				
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				} else if("REZ".equals(credit)) {
					tv.setText(
						new SpannableStringBuilder(
							getText(R.string.text_credit_generic_a)
						).append(" ")
						
						.append(
							getText(R.string.text_href_rez)
						).append(" ")
						
						.append(
							String.format(
								getString(R.string.text_credit_generic_b), 
								timestamp.format("%d %b"), 
								timestamp.format("%H:%M")
							)
						)
					);				
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					tv.setText(
						Html.fromHtml(
							String.format(
								getString(R.string.text_credit_generic), 
								credit, 
								timestamp.format("%d %b"), 
								timestamp.format("%H:%M")
							)
					));				
					tv.setMovementMethod(LinkMovementMethod.getInstance());
				}
			} else {
				tv.setText(R.string.text_credit_tmu);
			}
			
			Iterator iItinerary = itineraries.iterator();
			Trip itinerary = null;
			
			while(iItinerary.hasNext()) {
				itinerary = (Trip)iItinerary.next();
				this.mostChanges = Math.max(mostChanges, itinerary==null?0:itinerary.changes);
			}
		}

		ListView lv = (ListView)findViewById(R.id.listView);
		((ArrayAdapter)lv.getAdapter()).notifyDataSetChanged();
		// The scroll is posted so it runs after the list has handled the data change.
		if(pendingScroll > 0) {
			lv.post(new ScrollToNextRunnable(this, lv));
		}
		
		tv = (TextView)findViewById(R.id.text);
		
		ScrollView scroller = (ScrollView)findViewById(R.id.buttonPanelContainer);
		
		// The button panel shows only for an empty plan with no journey loaded.
		if(fromStop == null && toStop == null && journeyId < 0) {
			scroller.setVisibility(View.VISIBLE);
		} else {
			scroller.setVisibility(View.GONE);
			if(fromStop == null || toStop == null) {
				textRes = R.string.text_jp_new_plan;
			}

			if(itineraries == null || itineraries.isEmpty()) {
				
				tv.setText(textRes);
				tv.setVisibility(View.VISIBLE);

				// Leaves the hint text visible when there is nothing to list.
				return;
			}
		}
		
		
		tv.setVisibility(View.GONE);

	}

	/**
	 * Displays contents of 'From' address
	 */
	final void updateFromButton(boolean requestLocation) {
		Button b = (Button)findViewById(R.id.fromText);

		if(fromStop != null) {
			b.setText(fromStop.getTitle());	
		} else {
			b.setText(R.string.text_jrny_from);
		}

		if(requestLocation) {
			b.postInvalidate();
		}
	}

	/**
	 * Displays contents of 'To' address, if known
	 */
	final void updateToButton(boolean requestLocation) {

		Button b = (Button)findViewById(R.id.toText);
		
		if(toStop != null) {
			b.setText(toStop.getTitle());	
		} else {
			b.setText(R.string.text_jrny_to);
		}

		if(requestLocation) {
			b.postInvalidate();
		}
	}

	/**
	 * Provides basic text formatting for date and time values
	 */
	private void updateDateTime() {

		nowTime.setToNow();

		Button b = (Button)findViewById(R.id.date);
		
		// format3339(true) gives the date only, so this compares calendar days.
		if(nowTime.format3339(true).equals(departureTime.format3339(true))) {
			b.setText(R.string.text_today);
		} else {
			b.setText(departureTime.format("%d %b"));
		}

		b = (Button)findViewById(R.id.time);
		b.setText(departureTime.format("%H:%M"));

		// Shown in red when departure is at most a minute ahead or already past. Example: 90 s
		// ahead gives 1 by integer division, so red; 120 s gives 2, so black.
		if(Long.valueOf((departureTime.toMillis(false) - nowTime.toMillis(false))/60000).intValue() <= 1) {
			b.setTextColor(getResources().getColor(R.color.red));
			((Button)findViewById(R.id.date)).setTextColor(getResources().getColor(R.color.red));
		} else {
			b.setTextColor(getResources().getColor(R.color.black));
			((Button)findViewById(R.id.date)).setTextColor(getResources().getColor(R.color.black));
		}
	}

	protected static void applyModeMask(View container, int options) {
		TMUModeButton modeButton = (TMUModeButton)container.findViewById(R.id.journeyOptionsButton);
		modeButton.setModeMask(options);
		modeButton.invalidate();
	}
	
	/**
	 * Receives the result of a journey plan search and updates the screen.
	 * A status of -8 or -12 means the plans could not be fetched.
	 */
	@Override
	public final void onPlanLoaded(long status, List plans, HashMap texts, ArrayList notes, String credit) {

		try { this.removeDialog(R.id.DIALOG_FETCHING_ITINERARIES); } catch(Exception e) {}
		
		planTask = null;
		itineraries.addAll(plans);

		// Nothing is shown once the activity is finishing.
		if(!this.isFinishing()) {
			switch((int)status) {
			
				case(-8):
				case(-12):
					showDialog(R.id.DIALOG_CONNECTION_PROBLEM);
					timestamp.setToNow();
					break;
	
				default:
					// A non-negative status is the stored journey's id. Any other negative status
					// shows the no-itineraries text.
					journeyId = status;
					if(!plans.isEmpty()) {
						// The trailing null entry is the row that fetches later itineraries in
						// onItemClick. It is added only when plans were found.
						itineraries.add(null);
					}
					textMap = texts;
					this.messages = notes;
	
					this.credit = credit;
	
					if(timestamp == null) {
						timestamp = new Time();
					}
					timestamp.setToNow();
	
					if(plans.isEmpty() || status < 0) {
						textRes = R.string.text_no_itineraries;
	
						Toast.makeText(
							this, 
							R.string.text_no_itineraries, 
							Toast.LENGTH_SHORT
						).show();
					} else {
						textRes = R.string.text_jp_start;
					}
					
					break;
	
			}
			
			refreshScreen();
			StopListViewer.notifyWidgets(this);
		}
	}

	/**
	 * Loads a previously saved stop, using the unique identifier provided, and returns 
	 * it as a BalloonOverlayItem, or null if it cannot be found.
	 * 
	 * @param  stopId
	 *           The unique ID of the previously saved item that is to be retrieved. 
	 * 
	 * @see BalloonOverlayItem#BalloonOverlayItem(String, int, String, int, int, String, String, boolean)
	 */
	protected static BalloonOverlayItem loadStop(int stopId) {

		// Callers open StopDatabase first. Any failure, or no matching row, yields null.
		BalloonOverlayItem ret = null;
		
		try {
			Cursor cursor = StopDatabase.queryStop(stopId, stopColumns);

			if(cursor != null) {

				if(cursor.moveToFirst()) {

					ret = new BalloonOverlayItem(
						cursor.getString(cursor.getColumnIndex("Type")), 
						cursor.getInt(cursor.getColumnIndex("rowid")),
						cursor.getString(cursor.getColumnIndex("Atco")), 
						cursor.getInt(cursor.getColumnIndex("LatE6")),
						cursor.getInt(cursor.getColumnIndex("LngE6")),
						cursor.getString(cursor.getColumnIndex("Bearing")),
						cursor.getString(cursor.getColumnIndex("Ind")),
						false
					);

					ret.name = cursor.getString(cursor.getColumnIndex("Desc1"));
					ret.street = cursor.getString(cursor.getColumnIndex("Desc2"));
				}
				
				cursor.close();
			}
		} catch(Exception e) {}		

		return ret;
	}

	JourneyPlanTask planTask;
	
	private void handleIntent(Intent notifyIntent, boolean onNewIntent) {
		
		if(onNewIntent) {
			long newJourneyId = notifyIntent.getLongExtra("eu.obsalin.JOURNEY_ID", -1);
			// Reloads only when the alarm belongs to a different journey.
			if(newJourneyId != journeyId && newJourneyId >= 0) {
				journeyId = newJourneyId;
				itineraries.clear();
				pendingScroll = 0;
				adapter.notifyDataSetChanged();
				new JourneyLoadTask(this, true).execute(journeyId);
			}
		}
		
		itineraryId = notifyIntent.getLongExtra("eu.obsalin.ITINERARY", -1);
		alarmChoice = notifyIntent.getIntExtra("eu.obsalin.ALARM_CHOICE", -1);

		// The countdown dialog needs a known journey.
		if(journeyId >= 0) {
			this.removeDialog(R.id.DIALOG_COUNTDOWN_NOTIFY);
			this.showDialog(R.id.DIALOG_COUNTDOWN_NOTIFY);
		}
	}

}
