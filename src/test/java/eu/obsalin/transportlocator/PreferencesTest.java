/*
 * Runs Preferences' purchase screens against InAppBillingService, whose givePurchase sets what the
 * store reports as owned. buy() starts Preferences with ACTION_BUY and returns the latest dialog.
 * rows() renders each row of a dialog list and joins the chosen text views. checks() reads the
 * five entitlement levels as one space-separated string. A purchase given to the store changes no
 * level until Restore, the dialog's positive button, has run. tearDown clears purchases so that
 * the tests do not depend on their order.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * One day in milliseconds, used to place purchase dates before or after now.
	 */
	private static final long DAY = 86400000L;
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	/** Leaves the billing stand-in as it comes, nothing owned, for the tests that follow in this sandbox. */
	@After
	public void tearDown() {
		InAppBillingService.givePurchase(null, 0);
	}

	/** Starts Preferences as DeparturesListViewer's Subscribe does, and returns the dialog it ends on. */
	private AlertDialog buy() {
		// Built as the Subscribe button builds it: the ACTION_BUY action with NO_HISTORY.
		Intent intent = new Intent(context, Preferences.class).setAction("ACTION_BUY").addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Robolectric.buildActivity(Preferences.class, intent).setup();
		// Idling the main looper runs the work Preferences posted, so its dialog exists before it
		// is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The text views of each row, as the dialog's list shows them. */
	private static List<String> rows(AlertDialog dialog, int... ids) {
		ListView list = dialog.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter inflate a fresh row, so rows can be read
			// without the list being laid out.
			View row = adapter.getView(i, null, list);
			StringBuilder text = new StringBuilder();
			// The ids are joined by "|" with no leading separator, e.g. "Journey planner, 12
			// months|Purchased on …|ACTIVE UNTIL|…".
			for (int id : ids) text.append(text.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
			rows.add(text.toString());
		}
		return rows;
	}

	/** adFree, rfAdFree, to, from, tier: the levels that the screens read. */
	private String checks() {
		// Produces e.g. "0 0 0 0 0", in the order named in the comment above.
		return Preferences.getAdFreeStatus(context, false) + " " + Preferences.getRfAdFreeStatus(context, false) + " "
				+ Preferences.getToAuthLevel(context, false) + " " + Preferences.getFromAuthLevel(context, false) + " "
				+ Preferences.getSubscriptionTier(context, false);
	}

	@Test
	public void subscribeOpensThePurchaseOptionsAndAFreeUserStaysFree() {
		assertEquals("0 0 0 0 0", checks());
		AlertDialog options = buy();
		// These are the four products in the order the dialog lists them.
		assertEquals(List.of("No adverts, 12 months", "Journey planner, 12 months", "Departures and journey planner, 12 months", "50 ad-free boards"),
				rows(options, R.id.product_title));
		// Choosing one runs the purchase flow, which the stand-in ends unpaid.
		shadowOf(options).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The toast text is passed as the assertion message, so a failure shows what was actually
		// toasted.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Purchase not completed"));
		assertEquals("0 0 0 0 0", checks());
		// The sixth use offers a free user the purchase options.
		Preferences.onUsageThreshold(context);
		// The threshold starts Preferences through the application context, so the application's
		// shadow records the intent.
		assertEquals("ACTION_BUY", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void purchasesGivenToTheStoreMoveTheChecksOnRestoreAndShowInTheHistory() {
		// now is read once, so the given purchases and the expected dates share one base.
		long now = System.currentTimeMillis();
		AlertDialog options = buy();
		// 367 days ago puts the first year past its end, while 10 and 1 days ago fall inside any
		// term.
		InAppBillingService.givePurchase("12_months_ad_free_mgd", now - 367 * DAY);
		InAppBillingService.givePurchase("12_months_rf_mgd", now - 10 * DAY);
		InAppBillingService.givePurchase("50_ad_free_mgd", now - DAY);
		// Purchases held by the store alone leave every level at zero until Restore.
		assertEquals("0 0 0 0 0", checks());
		// Restore purchases: the expired year counts no more, the planner's year only in the
		// planner, the 50-pack only in the departures.
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The ad-free level comes out unlike the other four, because the expired year no longer
		// counts.
		assertEquals("4 5 5 5 5", checks());
		Preferences.onUsageThreshold(context);
		// With purchases restored, reaching the threshold no longer opens the purchase screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A fresh buy() dialog is opened, and its neutral button opens the purchase history.
		buy().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog history = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");
		// The expiry dates show a 366-day term. The expired year's date is now - 367 + 366 = now -
		// 1 day, and the planner's is now - 10 + 366 = now + 356 days. The 50-pack shows its
		// remaining count, 50, in the expiry column.
		assertEquals(List.of("No adverts, 12 months|Purchased on " + date.format(now - 367 * DAY) + "|EXPIRED|" + date.format(now - DAY),
				"Journey planner, 12 months|Purchased on " + date.format(now - 10 * DAY) + "|ACTIVE UNTIL|" + date.format(now + 356 * DAY),
				"50 ad-free boards|Purchased on " + date.format(now - DAY) + "|UNUSED|50"),
				rows(history, R.id.product_title, R.id.purchase_date, R.id.product_status, R.id.expiry_date));
	}
}
