/*
 * Gives StopListViewer the HstStops table name and a cursor over HstStops rows joined to their
 * Stops rows, newest Timestamp first, with the Stops row id as _id and a constant SELECTED of 0 on
 * every row.
 */
package eu.obsalin.transportlocator;

import android.database.Cursor;

/**
 * Activity listing the stops looked at recently, newest first.
 */
public class RecentStopsViewer extends StopListViewer {

	static final String[] historyColumns = new String[] {
		"Stops.rowid AS _id",
		"Desc1",
		"Desc2",
		"Type",
		"Bearing",
		"Timestamp",
		"0 AS SELECTED",
		"LatE6",
		"LngE6",
		"Lines",
		"Ind",
		"Atco",
		"Parent"
	};

	@Override
	public final String getTableName() {
		return "HstStops";
	}

	@Override
	public final Cursor queryStops() {
		StopDatabase.open(getApplicationContext());
		return StopDatabase.db.query("HstStops JOIN Stops ON Stops.rowid=HstStops.StopsROWID", historyColumns,
				null, null, null, null, "Timestamp DESC");
	}
}
