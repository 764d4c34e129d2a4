/*
 * Shows the app settings, sells ad-free and feature products through Google Play billing, and
 * answers the app's entitlement checks. onCreate gives the device a persistent random registration
 * id and then starts the billing helper. A successful purchase result keeps the inventory and
 * writes each purchase to PurchaseDatabase, signed with that id. The static status methods all
 * read those stored purchases through level, while getUsageCount and onUsageThreshold count uses
 * and offer the purchase screen to free users. Dialogs are managed through showDialog, so each is
 * built once until removed.
 */
package eu.obsalin.transportlocator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import eu.obsalin.transportlocator.billing.util.BillingHelper;
import eu.obsalin.transportlocator.billing.util.BillingInventory;
import eu.obsalin.transportlocator.billing.util.BillingResult;
import eu.obsalin.transportlocator.billing.util.PurchaseDatabase;
import eu.obsalin.transportlocator.billing.util.PurchaseFinishedListener;
import eu.obsalin.transportlocator.common.model.PurchaseState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * The settings screen, and the purchase screen when started with action "ACTION_BUY". The status
 * checks read the purchases stored from the billing helper's answers.
 */
public final class Preferences extends PreferenceActivity implements PurchaseFinishedListener {
	/**
	 * Uses granted for each 50-pack; updateFromInventory multiplies the pack count by it.
	 */
	static final int adFree50Quantity = 50;
	static final long millisPerDay = 86400000L;
	static final ProductOption adFree12MonthsUnmanaged = new TwelveMonthProductOption("12_months_ad_free_unmgd",
			R.string.product_title_ad_free_12m, R.string.product_desc_ad_free_12m);
	static final ProductOption adFree12MonthsManaged = new TwelveMonthProductOption("12_months_ad_free_mgd",
			R.string.product_title_ad_free_12m, R.string.product_desc_ad_free_12m);
	static final ProductOption rf12MonthsManaged = new TwelveMonthProductOption("12_months_rf_mgd",
			R.string.product_title_rf_12m, R.string.product_desc_rf_12m);
	static final ProductOption depAndRf12MonthsManaged = new TwelveMonthProductOption("12_months_dep_and_rf_mgd",
			R.string.product_title_dep_rf_12m, R.string.product_desc_dep_rf_12m);
	static final ProductOption adFree50Managed = new ManagedProduct50Option("50_ad_free_mgd");
	/** Ad-free uses bought in 50-packs. */
	static final Counter purchaseCounter = new Counter();
	/**
	 * Set by onCreate and read by the static getters; it stays null until a Preferences screen has
	 * been created in this process.
	 */
	private static String registrationId;

	/**
	 * Created in onCreate, and its setup is started at once with a BillingSetupListener.
	 */
	BillingHelper billingHelper;
	/**
	 * Null until a purchase result succeeds; after that the options dialog offers the real
	 * products instead of the placeholder.
	 */
	BillingInventory inventory;

	/**
	 * A mutable holder, so the static final purchaseCounter can still change its count.
	 */
	static final class Counter {
		int count;

		int getCount() {
			return count;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The id is read or created before billing starts, so it is set by the time any purchase
		// result is stored.
		registrationId = prefs.getString("regId", null);
		if (registrationId == null) {
			// A random UUID with the dashes removed, 32 hex characters, committed at once so it
			// persists across runs.
			registrationId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("regId", registrationId).commit();
		}
		if ("ACTION_BUY".equals(getIntent().getAction())) {
			// The progress dialog is shown before billing setup begins; its Cancel button goes to
			// PurchaseCancelClickListener.
			showDialog(R.id.DIALOG_DOWNLOADING);
		}
		billingHelper = new BillingHelper(new PreferencesBillingCallback(this));
		billingHelper.startSetup(new BillingSetupListener(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case R.id.DIALOG_DOWNLOADING: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage("Contacting Google Play...");
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new PurchaseCancelClickListener(this));
			return dialog;
		}
		case R.id.DIALOG_PURCHASE_OPTIONS: {
			// Until Google Play has answered a query there is nothing to offer.
			ArrayList options = new ArrayList(inventory == null ? Arrays.asList(new NoOptionProduct("none"))
					: Arrays.asList(adFree12MonthsManaged, rf12MonthsManaged, depAndRf12MonthsManaged, adFree50Managed));
			// The adapter and the click listener get the same options list, so a click position
			// indexes the product shown at that row.
			return new AlertDialog.Builder(this).setTitle("Purchase options")
					.setAdapter(new PurchaseOptionAdapter(this, this, options), new ProductOptionClickListener(this, options))
					.setPositiveButton("Restore purchases", new BillingRetryClickListener(this))
					.setNeutralButton("Purchase history", new PurchaseHistoryClickListener(this))
					.setNegativeButton("Close", new OptionsCloseClickListener(this)).create();
		}
		case R.id.DIALOG_CHK_PURCHASE_HISTORY:
			return new AlertDialog.Builder(this)
					.setMessage("Once Google Play confirms a purchase, it shows in the purchase history.")
					.setPositiveButton("Purchase history", new PurchaseHistoryClickListener(this))
					.setNegativeButton("OK", null).create();
		case R.id.DIALOG_PURCHASE_HISTORY: {
			// The cursor and database stay open while the history dialog is up, and both are
			// handed to HistoryDismissListener.
			PurchaseDatabase db = new PurchaseDatabase(this);
			Cursor cursor = db.queryHistory();
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Purchase history")
					.setAdapter(new PurchaseHistoryAdapter(this, this, cursor), null)
					.setPositiveButton("Purchase options", new PurchaseOptionsClickListener(this)).create();
			dialog.setOnDismissListener(new HistoryDismissListener(this, cursor, db));
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/** Stores the inventory's purchases, signed, and counts the ad-free uses of the 50-packs. */
	void updateFromInventory() {
		// Each purchase is stored as PURCHASED with its time. The 12-month unmanaged product
		// stores the bare registration id, while the others store a signature from makeSignature.
		PurchaseDatabase db = new PurchaseDatabase(this);
		int packs = 0;
		for (Map.Entry<String, Long> purchase : inventory.purchases.entrySet()) {
			String sku = purchase.getKey();
			long time = purchase.getValue();
			int state = PurchaseState.PURCHASED.ordinal();
			db.insert(sku, state, time, adFree12MonthsUnmanaged.sku.equals(sku) ? registrationId
					: makeSignature(state, time, registrationId));
			if (adFree50Managed.sku.equals(sku)) packs++;
		}
		db.close();
		// Only 50-pack skus are counted, and the previous total is overwritten; for example, two
		// such purchases give 100.
		purchaseCounter.count = packs * adFree50Quantity;
	}

	public void onPurchaseFinished(BillingResult result, BillingInventory inventory) {
		if (result.isSuccess()) {
			// The inventory is kept first because updateFromInventory reads it.
			this.inventory = inventory;
			updateFromInventory();
		} else {
			// A failure leaves the inventory and the stored purchases unchanged.
			Toast.makeText(this, "Purchase not completed: " + result, Toast.LENGTH_LONG).show();
		}
	}

	/** Purchase history button. */
	static void runAction1(Preferences preferences) {
		preferences.showDialog(R.id.DIALOG_PURCHASE_HISTORY);
	}

	/** Purchase options button of the history. */
	static void runAction2(Preferences preferences) {
		preferences.showDialog(R.id.DIALOG_PURCHASE_OPTIONS);
	}

	/** Cancel while waiting for Google Play: leaves the purchase screen. */
	static void runAction3(Preferences preferences) {
		preferences.finish();
	}

	/** Close of the options: forgets them, so they are built anew (with what Google Play offers) when next shown. */
	static void runAction4(Preferences preferences) {
		preferences.removeDialog(R.id.DIALOG_PURCHASE_OPTIONS);
	}

	static String getRegistrationId() {
		return registrationId;
	}

	static String purchasePayload() {
		return registrationId;
	}

	/** state|time|regId encrypted by the codec, in hex, as the purchase history decodes it. */
	static String makeSignature(int state, long timeMs, String regId) {
		try {
			// For example, state 1, time 1000 and id abc give the plain text 1|1000|abc before
			// encryption; any failure of the codec yields null.
			return AesCipher.toHex(StopDatabase.codec.encrypt(state + "|" + timeMs + "|" + regId));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The one rule behind every check. A stored purchase is in force while PURCHASED and before its
	 * expiry (12-month products: 366 days; a 50-pack does not expire). The 12-month ad-free products
	 * give 4, 12_months_dep_and_rf_mgd 5; 12_months_rf_mgd gives 5 in the journey planner only
	 * (planner, map, widget) and the 50-pack 4 in the departures only. The highest in force counts;
	 * none gives 0, the free tier.
	 */
	private static int level(Context context, boolean planner) {
		int level = 0;
		PurchaseDatabase db = new PurchaseDatabase(context);
		Cursor cursor = db.queryHistory();
		while (cursor.moveToNext()) {
			ProductOption option = (ProductOption) ProductIds.productIds.get(cursor.getString(1));
			// A row is skipped when its sku is unknown, when its state is not PURCHASED, or,
			// except for the 50-pack, when its expiry is not after now.
			if (option == null || PurchaseState.fromInt(cursor.getInt(2)) != PurchaseState.PURCHASED
					|| option != adFree50Managed && option.computeExpiry(cursor.getLong(3)) <= System.currentTimeMillis()) {
				continue;
			}
			// For example, an active rf product on its own gives 5 for a planner check and 0
			// otherwise. Adding an active 50-pack raises the departures check to 4.
			level = Math.max(level, option == depAndRf12MonthsManaged ? 5 : option == rf12MonthsManaged ? (planner ? 5 : 0)
					: option == adFree50Managed ? (planner ? 0 : 4) : 4);
		}
		// The cursor and database are opened and closed on every call, so each check reads the
		// current history.
		cursor.close();
		db.close();
		return level;
	}

	static int getAdFreeStatus(Context context, boolean unused) {
		// This getter uses the departures rule, and every getter below uses the planner rule; all
		// of them ignore the boolean argument.
		return level(context, false);
	}

	static int getRfAdFreeStatus(Context context, boolean unused) {
		return level(context, true);
	}

	static int getToAuthLevel(Context context, boolean unused) {
		return level(context, true);
	}

	static int getFromAuthLevel(Context context, boolean unused) {
		return level(context, true);
	}

	static int getSubscriptionTier(Context context, boolean unused) {
		return level(context, true);
	}

	/** Counts one use (a departures board or a journey plan that found something) and returns the count. */
	static synchronized int getUsageCount(Context context, boolean unused) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The first call stores and returns 1. commit writes synchronously, and the class lock
		// keeps two callers in this process from reading the same value.
		int count = prefs.getInt("usageCount", 0) + 1;
		prefs.edit().putInt("usageCount", count).commit();
		return count;
	}

	/** At the sixth use a free user is shown the purchase options. Runs on a background thread. */
	static void onUsageThreshold(Context context) {
		if (level(context, false) < 4 && level(context, true) < 4) {
			// Both rules are checked, so a level of 4 or more under either one suppresses the
			// offer. FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an activity.
			context.startActivity(new Intent(context, Preferences.class).setAction("ACTION_BUY")
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
