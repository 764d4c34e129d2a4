/*
 * Drives a widget showing up to five planned trips for a saved journey. onReceive turns update
 * broadcasts into one UpdateService start per widget, carrying that widget's saved journey id and
 * a "req" code: -1 or 1 steps to the previous or next journey, 0 is a routine update, 2 a user
 * refresh. The service binds the journey header and arrows, then either shows a message or fills
 * the trip rows, and pushes the RemoteViews to AppWidgetManager. The static lastUpdateTimes and
 * itineraryCounts, keyed by widget id, carry throttling state between runs and are cleared on
 * deletion or journey change.
 */
package eu.obsalin.transportlocator;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The arrow, message and refresh taps broadcast back to this provider, so they also arrive through
 * onReceive.
 */
public class WidgetProviderJrny extends AppWidgetProvider
{	
	public static final String[] journeyColumns = {
		"Stops.rowid", 
		"Atco", 
		"Desc1", 
		"Desc2", 
		"Type", 
		"Bearing", 
		"Ind",
		"Sequence"};

	
	/**
	 * Per widget id, the elapsed-realtime milliseconds, cut to int, of the last successful load;
	 * 0, which is also what SparseIntArray returns for an unknown id, means no load counts as
	 * recent.
	 */
	public static final SparseIntArray lastUpdateTimes = new SparseIntArray();
	/**
	 * Per widget id, how many itineraries the last load produced before the cap of five rows; the
	 * 30-second throttle path reads it to choose between showing the rows or the message.
	 */
	public static final SparseIntArray itineraryCounts = new SparseIntArray();

	public static int requestRefresh = 0;
	public static int requestNext = 1;
	
	/**
	 * Row i of the widget uses the i-th entry of all three arrays, so they must keep the same
	 * length of five, which is also the cap loadItineraries applies.
	 */
	public static final int[] departureViewIds = {R.id.depart_1,R.id.depart_2,R.id.depart_3,R.id.depart_4,R.id.depart_5};
	public static final int[] arrivalViewIds = {R.id.arrive_1,R.id.arrive_2,R.id.arrive_3,R.id.arrive_4,R.id.arrive_5};
	public static final int[] summaryViewIds = {R.id.summary_1,R.id.summary_2,R.id.summary_3,R.id.summary_4,R.id.summary_5};

	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Only update broadcasts are handled here; others go to the base class, which is what
		// dispatches onDeleted and onDisabled.
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()))
		{
			// An id of 0 is taken to mean no single widget was named, so the id list extra is read
			// instead.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,0);
			if (appWidgetId==0)
			{
				int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				// When no id list was sent either, every placed instance of this provider is
				// updated.
				if (appWidgetIds==null)
				{
					ComponentName thisAppWidget = new ComponentName(context.getApplicationContext(),this.getClass());
					appWidgetIds = AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(thisAppWidget);
				}
				AppWidgetManager.getInstance(context);
				// Broadcasts for a set of widgets default to req 0, a routine update the service
				// may skip when the last load is recent.
				startUpdates(context, appWidgetIds, intent.getIntExtra("req", 0));
			} else
			{
				AppWidgetManager.getInstance(context);
				int[] appIds = {appWidgetId};
				// A broadcast naming one widget comes from that widget's own buttons; without a
				// req extra it is treated as 2, a refresh.
				startUpdates(context, appIds, intent.getIntExtra("req", 2));
			}
		}
		else super.onReceive(context, intent);
	}

	
	private static void startUpdates(Context context,int[] appWidgetIds,int req)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		for (int appWidgetId:appWidgetIds)
		{
			// A widget with no saved journey sends -1, which bindNavigation replaces with the
			// first saved journey.
			int journeyId = prefs.getInt("WGT_JRNY"+appWidgetId,-1);
			Intent intent = new Intent(context, WidgetProviderJrny.UpdateService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			intent.putExtra("stopid",journeyId);
			intent.putExtra("layout", R.layout.widget_jrny_scroller_layout);
			intent.putExtra("req", req);
			// IntentService queues these intents and handles them one at a time on its worker
			// thread, so the database work and sleep in the service stay off the broadcast.
			context.startService(intent);
		}

	}
	
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
		// Each deleted widget loses its saved journey and cached timing, so a reused id starts
		// with no throttling.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor e = prefs.edit();
		for (int appWidgetId:appWidgetIds) 
		{
			e.remove("WGT_JRNY"+appWidgetId);
			lastUpdateTimes.delete(appWidgetId);
			itineraryCounts.delete(appWidgetId);
		}
		e.commit();
	}
	
	
	@Override
	public void onDisabled(Context context) {
		// Runs once the last widget of this provider is gone, so there is no widget left for the
		// service to update.
		Intent intent = new Intent(context, WidgetProviderJrny.UpdateService.class);
		context.stopService(intent);
		super.onDisabled(context);
	}
	
	

	/**
	 * One instance handles queued intents in turn, so the fields below keep their values from one
	 * intent to the next.
	 */
	public static class UpdateService extends IntentService {
		
		public UpdateService() 
		{
			super("TMUJWUS");
		}

		SharedPreferences preferences;

	    /**
	     * Planner defaults: the three indices select entries of the itMaxWalkTimeChoices,
	     * itMaxChangesChoices and itWalkSpeedChoiceValues arrays and are reread from preferences
	     * before each load; journeyOption is replaced by the journey row's jOp column.
	     */
	    int journeyOption = JourneyPlanViewer.defaultOptions;
	    int maxChangesIndex = 2;
	    int maxWalkTimeIndex = 1;
	    int walkSpeedIndex = 1;
		
		
		
	    @Override
		public void onHandleIntent(Intent startIntent) {
			final Context context = getApplicationContext();

			if (preferences==null)
				preferences = PreferenceManager.getDefaultSharedPreferences(context);

	        int appWidgetId = startIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        int lyt = startIntent.getIntExtra("layout", R.layout.widget_jrny_scroller_layout);
	        int journeyId = startIntent.getIntExtra("stopid", -1);

	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	        RemoteViews updateViews = new RemoteViews(context.getPackageName(),lyt);
	        
	        int req = startIntent.getIntExtra("req", 2);
	        
	        // Only -1 and 1 make bindNavigation step; 0 and 2 keep the current journey. The id it
	        // returns, which may differ from journeyId, is the one whose trips are loaded below.
	        int reqId = bindNavigation(context, updateViews, appWidgetId, journeyId, req<2 ? req : 0);
	        
	        // SparseIntArray.get gives 0 for an unknown id, so the value is never null here and 0
	        // is the real never-loaded case.
	        Integer lastUpdateTime = lastUpdateTimes.get(appWidgetId);
	        int uptime = new Long(SystemClock.elapsedRealtime()).intValue();
	        
	        boolean success = false;
	        
	        // Trips are shown only above tier 4; lower tiers get a message that opens the
	        // preferences screen.
	        int tier = Preferences.getSubscriptionTier(context, false);
	        if (tier>4)
	        {
	        	switch (req) {
				case -1:
				// After stepping journeys nothing is loaded yet, so only the tap-to-update message
				// shows, and both caches are set to 0 so the next tap is not throttled.
				case 1:
					updateViews.setViewVisibility(R.id.journey_itineraries, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.asAtText, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.filter, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.refreshButton, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.message, View.VISIBLE);
					lastUpdateTimes.put(appWidgetId,0);
					itineraryCounts.put(appWidgetId, 0);
					break;
					
				case 0:
					// A routine update within 15 minutes of the last load sets no visibility; e.g.
					// last load 1,000,000 ms and now 1,600,000 gives 1,900,000 >= 1,600,000.
					// Otherwise the rows are hidden and the tap-to-update message shown, without
					// loading.
					if (lastUpdateTime != null && lastUpdateTime!=0 && lastUpdateTime+15*60*1000>=uptime) 
					{
						// do nothing - last update was very recent
					}
					else
					{
						updateViews.setViewVisibility(R.id.journey_itineraries, View.INVISIBLE);
						updateViews.setViewVisibility(R.id.asAtText, View.INVISIBLE);
						updateViews.setViewVisibility(R.id.filter, View.INVISIBLE);
						updateViews.setViewVisibility(R.id.message, View.VISIBLE);
					}
					break;
					
				default:
					// Every other code, 2 included, first pushes a progress-bar state so the tap
					// gives feedback before any waiting or loading starts.
					updateViews.setViewVisibility(R.id.journey_itineraries, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.asAtText, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.filter, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.message, View.INVISIBLE);
					updateViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
					appWidgetManager.updateAppWidget(appWidgetId, updateViews);
					// A refresh within 30 s of the last load does not fetch again: e.g. last load
					// 1,000,000 ms and now 1,020,000 gives 1,030,000 >= 1,020,000. Visibility is
					// then chosen from the stored itinerary count, with a fresh as-at time when
					// rows exist.
					if (lastUpdateTime != null && lastUpdateTime!=0 && lastUpdateTime+30000>=uptime) // still too soon since last update
					{
						try
						{
							Thread.sleep(500);
						}
						catch (InterruptedException ie) { }
						Integer itineraryCount = itineraryCounts.get(appWidgetId);
						if (itineraryCount==null || itineraryCount==0) 
						{
							updateViews.setViewVisibility(R.id.message, View.VISIBLE);
						}
						else
						{
							updateViews.setViewVisibility(R.id.journey_itineraries, View.VISIBLE);
							updateViews.setViewVisibility(R.id.asAtText, View.VISIBLE);
							updateViews.setViewVisibility(R.id.filter, View.VISIBLE);
							Time tNow = new Time();
							tNow.setToNow();
							updateViews.setTextViewText(R.id.asAtText, context.getResources().getString(R.string.text_as_at)+tNow.format(" %H:%M"));											
						}
					} 
					else
					{
						// Only a successful load records a new time, restarting the 30-second and
						// 15-minute windows; a failure shows the message set during the load.
						success = loadItineraries(context, updateViews, appWidgetId, reqId);
						
						if (success)
						{
							lastUpdateTimes.put(appWidgetId,new Long(SystemClock.elapsedRealtime()).intValue());
							updateViews.setViewVisibility(R.id.journey_itineraries, View.VISIBLE);
							updateViews.setViewVisibility(R.id.asAtText, View.VISIBLE);
							updateViews.setViewVisibility(R.id.filter, View.VISIBLE);
						} 
						else
						{
							updateViews.setViewVisibility(R.id.message, View.VISIBLE);							
						}
					}
						
					break;
				}
	        } 
	        else
	        { // Subscription required
				Intent notificationIntent = new Intent(context, Preferences.class);
			    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
			    // Request codes are appWidgetId*10 plus a slot (0 journey screen or refresh, 1
			    // previous, 2 next, 3 preferences), so for widget 7 these are 70 to 73.
			    updateViews.setOnClickPendingIntent(R.id.message, PendingIntent.getActivity(context,appWidgetId*10+3, notificationIntent, 0));
			    updateViews.setTextViewText(R.id.message, context.getResources().getString(R.string.message_wdgt_jrny_subsription_required));
	            updateViews.setViewVisibility(R.id.message, View.VISIBLE);
	        }
		        
            // The progress bar is hidden before the final push on every path, including after the
            // early push in the default case.
            updateViews.setViewVisibility(R.id.progressBar, View.INVISIBLE);
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		}

		
	    
		/**
		 * Picks the journey to show from StopDatabase.getJourneys, with column 0 its id and
		 * columns 5 and 10 its from and to descriptions, binds the header and arrows, and returns
		 * that id, or -1 when no journey exists or the lookup threw before one was found.
		 */
		private int bindNavigation(Context context, RemoteViews updateViews, int appWidgetId, int journeyId, int req)
		{
			int id = -1;
			int canPrev = 0;
			int canNext = 0;
			String fromDesc = null;
			String toDesc = null;
	        
			StopDatabase.getInstance(context.getApplicationContext());
			try
			{
				Cursor c = StopDatabase.getJourneys();
				if (c!=null)
				{
					if (journeyId>=0)
					{
						// The scan leaves the cursor on the matching row, or past the last row
						// when journeyId is no longer saved.
						while (c.moveToNext())
						{
							if (c.getInt(0)==journeyId)
							{
								id = c.getInt(0);
								fromDesc = c.getString(5);
								toDesc = c.getString(10);
								break;
							}
						}
						
						// Steps one row for -1 or 1 only when the journey was found and a
						// neighbour exists; e.g. found at row 2 of 4 with req 1 moves to row 3. If
						// the move fails, the found journey's values stay.
						if (id>=0 && ((req<0 && c.moveToPrevious()) || (req>0 && c.moveToNext())))
						{
							id = c.getInt(0);
							fromDesc = c.getString(5);
							toDesc = c.getString(10);
						}

					}
					
					// A missing or unknown journey falls back to the first saved journey.
					if (id<0 && c.moveToFirst())
					{
						// use first
						id = c.getInt(0);
						fromDesc = c.getString(5);
						toDesc = c.getString(10);
					}

					// The arrows depend on where the cursor ended, so they are read before the
					// cursor is closed.
					if (id>=0)
					{
						canPrev = c.isFirst() ? 0 : 1;
						canNext = c.isLast() ? 0 : 1;
	
					}
					
					c.close();
					// A changed selection is saved for this widget and its caches dropped, so the
					// new journey's first load is not throttled by the old journey's time.
					if (id!=journeyId)
					{
			    		SharedPreferences.Editor e = preferences.edit();
			    		e.putInt("WGT_JRNY"+appWidgetId, id);
			    		e.commit();
			    		lastUpdateTimes.delete(appWidgetId);	
			    		itineraryCounts.delete(appWidgetId);
					}
				}
			}
			catch (Exception e)
			{
				// After a failure the method carries on with whatever id had been found, binding
				// either the header or the add-a-journey prompt.
				Log.w("Bus Scout WidgetProvider",String.valueOf(e.getMessage()));
			}
			
			Resources res = context.getResources();

			if (id>=0) 
			{
		        updateViews.setTextViewText(R.id.fromDesc, fromDesc);
		        updateViews.setViewVisibility(R.id.fromDesc, View.VISIBLE);
		        updateViews.setTextViewText(R.id.toDesc, toDesc);
		        updateViews.setViewVisibility(R.id.toDesc, View.VISIBLE);
		        updateViews.setTextViewText(R.id.message, res.getString(R.string.message_wdgt_tap_to_update));

		        setClickIntents(context, updateViews, id, appWidgetId, true);	
	
			}
			else
			{
		        updateViews.setTextViewText(R.id.fromDesc, res.getString(R.string.message_wdgt_add_a_journey));
		        updateViews.setViewVisibility(R.id.fromDesc, View.INVISIBLE);
		        updateViews.setViewVisibility(R.id.toDesc, View.INVISIBLE);
		        updateViews.setTextViewText(R.id.message, res.getString(R.string.message_wdgt_add_a_journey));

				// With no journey, tapping the message opens the planner with launchChoice 2
				// instead of sending a refresh.
				Intent notificationIntent = new Intent(context, JourneyPlanViewer.class);
			    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
		        notificationIntent.putExtra("launchChoice", 2);
		        updateViews.setOnClickPendingIntent(R.id.message, PendingIntent.getActivity(context,appWidgetId*10+0, notificationIntent, 0));
			}
	        
	        
	        if (canPrev>0)
	        {
			    // The arrow broadcasts name only this widget and carry req -1 or 1; codes +1 and
			    // +2 keep each arrow's PendingIntent apart from the others.
			    Intent intentPrev = new Intent(context, WidgetProviderJrny.class);
			    intentPrev.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			    intentPrev.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			    intentPrev.putExtra("req", -1);
			    PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(context, appWidgetId*10+1, intentPrev,0);
		        updateViews.setViewVisibility(R.id.prevButton, View.VISIBLE);
		        updateViews.setOnClickPendingIntent(R.id.prevButton, pendingIntentPrev);
	        } else
	        {
	        	updateViews.setViewVisibility(R.id.prevButton, View.INVISIBLE);
	        }

	        
	        if (canNext>0)
	        {
			    Intent intentNext = new Intent(context, WidgetProviderJrny.class);
			    intentNext.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			    intentNext.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			    intentNext.putExtra("req", 1);
			    PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context, appWidgetId*10+2, intentNext,0);
		        updateViews.setViewVisibility(R.id.nextButton, View.VISIBLE);
		        updateViews.setOnClickPendingIntent(R.id.nextButton, pendingIntentNext);
	        } else
	        {
	        	updateViews.setViewVisibility(R.id.nextButton, View.INVISIBLE);
	        }
	        
	       return id;
		}
	    
		
	    /**
	     * Fills the rows for journeyId. Returns false when the journey cursor is null or empty, no
	     * itinerary was found, or loading threw.
	     */
	    private boolean loadItineraries(final Context context,final RemoteViews updateViews,int appWidgetId,int journeyId)
	    {
	    	// error begins true for an empty journey cursor, in which case the loop never runs and
	    	// the method returns false.
	    	boolean error = false;
	    	Resources res = context.getResources();
	    	Cursor c = null;
            
            try
            {
	            StopDatabase.getInstance(context.getApplicationContext());
				c = StopDatabase.queryJourney(journeyId);
				if (c!=null)
				{
					error = c.getCount() == 0;
					while (c.moveToNext())
					{
						List<Trip> itineraries = new ArrayList<Trip>();
						HashMap texts = new HashMap();
						ArrayList alerts = new ArrayList();
						
						Time tDel = new Time();
	    				Time tNow = new Time();
	    				tNow.setToNow();

	    				// Planner options are reread on every load so preference changes apply to
	    				// the next fetch.
	    				if (preferences != null)
	    				{
	    					maxWalkTimeIndex = preferences.getInt("maxWalkTime", maxWalkTimeIndex);
	    					maxChangesIndex = preferences.getInt("maxChanges", maxChangesIndex);
	    					walkSpeedIndex = preferences.getInt("walkSpeed", walkSpeedIndex);
	    				}
	    				
	    				journeyOption = c.getInt(c.getColumnIndex("jOp"));
	    				
	    			    // Both ends are built as BalloonOverlayItem points from the journey row's
	    			    // f- and t-prefixed columns, the form fetchPlan takes.
	    			    BalloonOverlayItem sourceBOI = new BalloonOverlayItem("L0", c.getInt(c.getColumnIndex("frowid")),c.getString(c.getColumnIndex("fAtco")),c.getInt(c.getColumnIndex("fLatE6")),c.getInt(c.getColumnIndex("fLngE6")),"X","X",true);
	    			    sourceBOI.name = c.getString(c.getColumnIndex("fDesc1"));
	    			    sourceBOI.street = c.getString(c.getColumnIndex("fDesc2"));
	    			    
	    			    BalloonOverlayItem destinationBOI = new BalloonOverlayItem("L0", c.getInt(c.getColumnIndex("trowid")),c.getString(c.getColumnIndex("tAtco")),c.getInt(c.getColumnIndex("tLatE6")),c.getInt(c.getColumnIndex("tLngE6")),"X","X",true);
	    			    destinationBOI.name = c.getString(c.getColumnIndex("tDesc1"));
	    			    destinationBOI.street = c.getString(c.getColumnIndex("tDesc2"));
	    			    
	    			    itineraries = StopDatabase.queryItineraries(journeyId);
	    			    // Stored itineraries are reused only while the first stored one has not
	    			    // yet started; if none are stored, or the first starts before now, a new
	    			    // plan from now is fetched into the emptied collections.
	    			    if (itineraries==null || itineraries.isEmpty() || itineraries.get(0).startTime.before(tNow))
	    			    {
	    					itineraries = new ArrayList<Trip>();
	    					texts = new HashMap();
	    					alerts = new ArrayList();
				            
	    					String[] maxWalkTimeChoices = getResources().getStringArray(R.array.itMaxWalkTimeChoices);
	    					String[] maxChangesChoices = getResources().getStringArray(R.array.itMaxChangesChoices);        
	    					String[] walkSpeedChoiceValues = getResources().getStringArray(R.array.itWalkSpeedChoiceValues);        

	
	    					// Each stored index must lie inside its string array, or indexing
	    					// throws and the load counts as failed.
	    					String maxWalkTime = maxWalkTimeChoices[this.maxWalkTimeIndex];
	    					String maxChanges = maxChangesChoices[this.maxChangesIndex];
	    					String walkSpeed = walkSpeedChoiceValues[this.walkSpeedIndex];
	    					JourneyPlanTask j = new JourneyPlanTask();
	    					j.fetchPlan(getApplicationContext(), getString(R.string.authtag_w), sourceBOI, destinationBOI, journeyOption, tNow, maxWalkTime, maxChanges, walkSpeed, itineraries, texts, alerts);
	    			    }
	    				
						
					    tDel.setToNow();
						updateViews.setTextViewText(R.id.asAtText, res.getString(R.string.text_as_at)+tDel.format(" %H:%M"));
						
				        updateViews.setTextViewText(R.id.filter, c.getString(c.getColumnIndex("CR")));
				        	
				        // Only the first five itineraries get rows.
				        int max = itineraries.size();
						if (max>5) max = 5;
						for (int i=0;i<max;i++)
						{
							Trip trip = itineraries.get(i);
							updateViews.setTextViewText(departureViewIds[i],trip.startTime.format("%H:%M"));
							updateViews.setTextViewText(arrivalViewIds[i],trip.endTime.format("%H:%M"));

							addJourneyLegs(updateViews, summaryViewIds[i], trip, res);
				        	
							int minutes = 0;
							// Minutes until departure, truncated toward zero; 5 or less, including
							// trips already gone, turns the time red. E.g. start 10:05:59 with now
							// 10:00:00 gives 359,000 / 60000 = 5, red; start 10:06:00 gives 6,
							// white.
							if (trip.startTime!=null) minutes = new Long((trip.startTime.toMillis(false)-tNow.toMillis(false))/60000).intValue();
				        	if (minutes<=5)
							{
								 updateViews.setTextColor(departureViewIds[i], res.getColor(R.color.red));
							} 
							else
							{
								 updateViews.setTextColor(departureViewIds[i], 0xFFFFFFFF);
							}

							long itineraryId = trip.id;
							
							Intent intent = new Intent(context, ItineraryViewer.class);
						    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
						    intent.putExtra("eu.obsalin.ITINERARY", itineraryId);
					        // Codes appWidgetId*100+40+i keep one widget's five rows apart, and
					        // FLAG_UPDATE_CURRENT swaps in the new itinerary id when a code is
					        // reused; widget 7 uses 740 to 744.
					        PendingIntent pi = PendingIntent.getActivity(context, appWidgetId*100+40+i, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					        updateViews.setOnClickPendingIntent(summaryViewIds[i],pi);
						}
						
						// set pending intents for clicking widget
				        setClickIntents(context, updateViews, journeyId, appWidgetId, (max>0));
				        

					// With trips the refresh button shows; with none the message says so and the
					// load counts as failed.
					if (error) 
					{
						updateViews.setTextViewText(R.id.message, res.getString(R.string.message_wdgt_error));
					} else if (max==0)
	            	{
						updateViews.setTextViewText(R.id.message, res.getString(R.string.text_no_itineraries));
						error = true;
						updateViews.setViewVisibility(R.id.refreshButton, View.INVISIBLE);
	            	} 
					else 
					{
						updateViews.setViewVisibility(R.id.refreshButton, View.VISIBLE);
					}
						
					// Rows beyond the trips loaded are blanked, so fewer than five trips leave no
					// old times or legs.
					for (int i=max;i<5;i++)
					{
						updateViews.setTextViewText(departureViewIds[i],"");
						updateViews.setTextViewText(arrivalViewIds[i],"");
						updateViews.removeAllViews(summaryViewIds[i]);
					}
					// The uncapped count is stored for the 30-second throttle path to read.
					itineraryCounts.put(appWidgetId, itineraries.size());

					}
				} 
				else 
				{
                    // A null journey cursor counts as a failed load.
                    error = true;
				}
            } 
            catch (Exception e) 
            {
                // Any exception, from the planner, the database or a column lookup, makes the load
                // fail; the cursor is closed in finally either way.
                Log.d("Bus Scout WidgetProvider",String.valueOf(e.getMessage()));
                error = true;
            }
            finally 
            { 
                if (c != null) c.close();
            }
            return !error;
	    }
	    
	    
	    /**
	     * Rebuilds one summary row as a chain of leg views, one per leg, each with a mode icon
	     * and, for some modes, a line label.
	     */
	    private void addJourneyLegs(RemoteViews updateViews,int rowId,Trip trip,Resources res)
	    {
	    	updateViews.removeAllViews(rowId);
	    	
	        for (Leg l: (List<Leg>) trip.legs)
	        {
	        	RemoteViews legView = new RemoteViews(getPackageName(), R.layout.journey_plans_item_link);
				// mode values from 97 up carry no line label
				int mode = l.means>=97 ? l.means : l.mode; 
		        // modeCodes turns the mode value into an index into modeIcons.
		        legView.setImageViewResource(R.id.linkIcon, JourneyPlanViewer.modeIcons[JourneyPlanViewer.modeCodes.get(mode)]);
		        if (l.means>=97)
		        {
        			legView.setTextViewText(R.id.linkLine, "");
		        }
		        else switch (l.mode)
		        {
		        // Mode 2 takes the line's background and text colours from LineStyles when a
		        // background is listed for its code; modes 4 to 7 show only the code, and other
		        // modes leave the label as the layout sets it.
		        case 2:
					if (LineStyles.lineBackgroundColors.get(l.code) != null)
					{
            			legView.setInt(R.id.linkLine, "setBackgroundResource", (Integer) LineStyles.lineBackgroundColors.get(l.code));
						legView.setTextColor(R.id.linkLine,res.getColor(((Integer) LineStyles.lineForegroundColors.get(l.code)).intValue()));
					}
        			legView.setTextViewText(R.id.linkLine, l.code); 
        			break;
		        case 4:
		        case 5:
		        case 6:
		        case 7:
        			legView.setTextViewText(R.id.linkLine, l.code); 
		        	break;
		        }
	        	updateViews.addView(rowId, legView);
	        }
	    }
		
		/**
		 * Called from bindNavigation for the bound journey and again from loadItineraries after
		 * rows are filled, so the trip list becomes tappable once rows exist.
		 */
		private static void setClickIntents(Context context, RemoteViews updateViews, long journeyId, int appWidgetId, boolean hasItineraries)
        {			
    		// header description click
	        // opens the app on this journey
			Intent notificationIntent = new Intent(context, AppEntryPoint.class);
		    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK);
	        notificationIntent.putExtra("launchChoice", 2);
	        notificationIntent.putExtra("eu.obsalin.JOURNEY_ID", journeyId);
	        PendingIntent pi = PendingIntent.getActivity(context, appWidgetId*10+0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        updateViews.setOnClickPendingIntent(R.id.fromDesc, pi);
	        updateViews.setOnClickPendingIntent(R.id.toDesc, pi);

	        // Message & button click
	        // requests a forced widget refresh
	        Intent intent = new Intent(context, WidgetProviderJrny.class);
	        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        intent.putExtra("req", 2);
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId*10+0, intent,0);
	        
	        // The trip list is bound to refresh only when rows were filled; the message and
	        // refresh button always are.
	        if (hasItineraries) updateViews.setOnClickPendingIntent(R.id.journey_itineraries, pendingIntent);
	        updateViews.setOnClickPendingIntent(R.id.message, pendingIntent);
	        updateViews.setOnClickPendingIntent(R.id.refreshButton, pendingIntent);
        }
		
	}

}
