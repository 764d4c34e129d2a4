/*
 * Drives the journey widget under Robolectric the way the system and a user would. setUp plans two
 * journeys and creates one widget. Broadcasts and clicks are delivered to the provider, and
 * update() runs by hand every update service they start before reading the widget's view back.
 * Each test then checks that view's texts and visibilities, the activities its clicks open, and
 * how a store purchase turns the itineraries on.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderJrnyTest {
	private Application context;
	private ShadowAppWidgetManager widgets;
	/**
	 * The id of the widget created in setUp; every broadcast, click and getViewFor call refers to
	 * it.
	 */
	private int widget;

	@Before
	public void setUp() throws Exception {
		// The tests expect the journey planned first here to be shown first and the second one
		// after nextButton, so the order of these two calls matters.
		JourneyListViewerTest.plan("490000101", "490000103", JourneyListViewerTest.tomorrowMorning());
		JourneyListViewerTest.plan("9100HRBR", "9100UPTN", JourneyListViewerTest.tomorrowMorning());
		context = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		widget = widgets.createWidget(WidgetProviderJrny.class, R.layout.widget_jrny_scroller_layout);
	}

	/** The store's purchases last for the whole run: they are taken back. */
	@After
	public void takeBackPurchases() {
		InAppBillingService.givePurchase(null, 0);
	}

	/** Runs the update service for each update the broadcasts started, and gives the widget's view. */
	private View update() {
		// Idling the main looper delivers the pending broadcasts to the provider, whose handling
		// may start the update service.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric only records started services, so each one is taken off that record and
		// handled here; a service started while another is handled is picked up by the same loop.
		for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null;) {
			// Calling onHandleIntent directly runs the update on the test thread, so the view is
			// final when the loop ends.
			Robolectric.buildService(WidgetProviderJrny.UpdateService.class, intent).create().get().onHandleIntent(intent);
		}
		return widgets.getViewFor(widget);
	}

	/** The update the system sends for this one widget. */
	private View refresh() {
		// setClass sends the broadcast to the provider alone, with the single widget id as its
		// extra.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, WidgetProviderJrny.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
		return update();
	}

	private View tap(int id) {
		// The click fires the view's pending intent; whatever that starts only runs in update().
		widgets.getViewFor(widget).findViewById(id).performClick();
		return update();
	}

	private static String text(View view, int id) {
		View v = view.findViewById(id);
		// A hidden view reads as "-", so "--" below means both views are hidden, while "" means
		// the view is shown but empty.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "-";
	}

	@Test
	public void aFreeUserIsAskedToSubscribe() {
		View view = refresh();
		assertEquals("Market Square / Hospital", text(view, R.id.fromDesc) + " / " + text(view, R.id.toDesc));
		assertEquals(context.getString(R.string.message_wdgt_jrny_subsription_required), text(view, R.id.message));
		assertEquals("", text(view, R.id.depart_1));
		view.findViewById(R.id.message).performClick();
		assertEquals(Preferences.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

		// Ad-free alone is not the subscription.
		InAppBillingService.givePurchase("12_months_ad_free_mgd", System.currentTimeMillis());
		// Both tests build Preferences after a purchase and before the widget is updated again.
		Robolectric.buildActivity(Preferences.class).setup();
		view = refresh();
		assertEquals(context.getString(R.string.message_wdgt_jrny_subsription_required), text(view, R.id.message));
		assertEquals("", text(view, R.id.depart_1));
	}

	@Test
	public void aSubscriberSeesTheItinerariesOfEachJourney() {
		InAppBillingService.givePurchase("12_months_dep_and_rf_mgd", System.currentTimeMillis());
		Robolectric.buildActivity(Preferences.class).setup();
		// The widgets are told when the saved places or journeys change.
		StopListViewer.notifyWidgets(context);
		// Only update() follows, so whatever notifyWidgets started is what brings the widget up to
		// date.
		View view = update();
		assertEquals("Market Square / Hospital", text(view, R.id.fromDesc) + " / " + text(view, R.id.toDesc));
		assertEquals(context.getString(R.string.message_wdgt_tap_to_update), text(view, R.id.message));
		// Tapping the message loads the itineraries; depart_1 and arrive_1 hold the first
		// itinerary's times.
		view = tap(R.id.message);
		assertEquals("08:07 08:14", text(view, R.id.depart_1) + " " + text(view, R.id.arrive_1));
		tap(R.id.summary_1);
		Intent itinerary = shadowOf(context).getNextStartedActivity();
		assertEquals(ItineraryViewer.class.getName(), itinerary.getComponent().getClassName());

		view = tap(R.id.nextButton);
		assertEquals("Harbour Rail Station / Upton Rail Station", text(view, R.id.fromDesc) + " / " + text(view, R.id.toDesc));
		// The last journey: no next, and nothing loaded yet.
		assertEquals("--", text(view, R.id.nextButton) + text(view, R.id.journey_itineraries));
		view = tap(R.id.refreshButton);
		assertEquals("08:00 08:17", text(view, R.id.depart_1) + " " + text(view, R.id.arrive_1));

		view = tap(R.id.prevButton);
		assertEquals("Market Square / Hospital", text(view, R.id.fromDesc) + " / " + text(view, R.id.toDesc));

		// My Journeys cleared: the message offers to plan one.
		shadowOf(Robolectric.buildActivity(JourneyListViewer.class).setup().get()).clickMenuItem(R.id.menu_clear);
		view = tap(R.id.refreshButton);
		assertEquals(context.getString(R.string.message_wdgt_add_a_journey), text(view, R.id.message));
		assertEquals("--", text(view, R.id.journey_itineraries) + text(view, R.id.asAtText));
		view.findViewById(R.id.message).performClick();
		assertEquals(JourneyPlanViewer.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}
}
