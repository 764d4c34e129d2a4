/*
 * Local SQLite store of purchase history in purchase.db. The constructor opens a writable database
 * with one history table, creating it on first use. insert adds rows, queryHistory reads them back
 * oldest first, and close releases the connection. The UNIQUE pair of product and time makes
 * repeated inserts of the same purchase harmless.
 */
package eu.obsalin.transportlocator.billing.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The purchases the app has stored, one row per product and purchase time. */
public final class PurchaseDatabase {
	/**
	 * This column order fixes the cursor indexes documented on queryHistory.
	 */
	private static final String[] HISTORY = {"_id", "productId", "state", "purchaseTime", "signature"};
	private final SQLiteDatabase db;

	public PurchaseDatabase(Context context) {
		// getWritableDatabase runs on the calling thread and calls onCreate only when the file
		// does not exist yet.
		db = new SQLiteOpenHelper(context, "purchase.db", null, 1) {
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, productId TEXT, state INTEGER,"
						+ " purchaseTime INTEGER, signature TEXT, UNIQUE (productId, purchaseTime))");
			}

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	/** Columns: 0 _id, 1 product id, 2 state, 3 purchase time (ms), 4 signature; oldest first. */
	public Cursor queryHistory() {
		return db.query("history", HISTORY, null, null, null, null, "purchaseTime");
	}

	/** A purchase already stored (same product and time) is kept as it is. */
	public void insert(String productId, int state, long purchaseTime, String signature) {
		ContentValues values = new ContentValues();
		values.put("productId", productId);
		values.put("state", state);
		values.put("purchaseTime", purchaseTime);
		values.put("signature", signature);
		db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void close() {
		db.close();
	}
}
