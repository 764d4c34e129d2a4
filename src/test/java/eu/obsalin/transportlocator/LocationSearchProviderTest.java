/*
 * Queries the app's search content provider through the ContentResolver, using URIs built on the
 * search_authority string. The suggestion paths fv, jp and rail stand for different screens, and
 * the tests check what each one returns. geocoder/<key> reads one place by its key, and
 * revgeocoder/<position> finds the place nearest a point. Every suggestion row points back into
 * geocoder/ with a key: S for a stored stop or pin, R for a rail station, P for a geocoder place,
 * and I, M or F for the fixed entries. setUp must run Backend.start() before any query so that
 * geocoder results can come back.
 */
package eu.obsalin.transportlocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchProviderTest {
	private Context context;
	private ContentResolver resolver;
	private String base;

	@Before
	public void setUp() throws Exception {
		Backend.start();
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		base = "content://" + context.getString(R.string.search_authority) + "/";
	}

	/** As the search screens ask: selection "?" with the query as its argument. */
	private Cursor suggest(String path, String query) {
		return resolver.query(Uri.parse(base + path + "/search_suggest_query?limit=50"), null, "?", new String[] { query }, null);
	}

	/** Each row as "intent data/key|text 1|text 2"; the address dialogs read columns 1, 2 and 3. */
	private static List<String> rows(Cursor c) {
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// The data column is found by its name, while the key and the two text columns are
			// read by position.
			String data = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
			rows.add(data + "/" + c.getString(3) + "|" + c.getString(1) + "|" + c.getString(2));
		}
		// The cursor is closed here, so a test can pass a query result straight in.
		c.close();
		return rows;
	}

	@Test
	public void suggestionsGiveStoredStopsPlacesAndAddresses() {
		// Opens StopDatabase before the static insert calls below use it.
		StopDatabase.getInstance(context);
		int stop = StopDatabase.insertStop("490000101", "Market Square", "Market Town", 52000000, -1000000, "N", "BCT", "", null, "A", false);
		int station = StopDatabase.insertStop("9100MKTN", "Market Town Rail Station", "Market Town", 52004000, -993000, "X", "GRLS", "", null, "MKT", false);
		// The last argument true marks a dropped pin. Its key still takes the S prefix, as the
		// expected rows show.
		int place = StopDatabase.insertStop("L15200100-1001000", "Pinned market", "Dropped pin", 52001000, -1001000, "M", "L1", "", null, null, true);
		String g = base + "geocoder/";

		List<String> fv = rows(suggest("fv", "market"));
		// containsAll leaves the order free and lets other matches appear, since the geocoder adds
		// places of its own.
		assertTrue(fv.toString(), fv.containsAll(Arrays.asList(
				g + "S" + stop + "|Market Square|Market Town",
				g + "R" + station + "|Market Town Rail Station|Market Town",
				g + "S" + place + "|Pinned market|Dropped pin",
				// From the geocoder; its country component is left out of the second line.
				g + "P4|Market Town Library|High Street, Market Town")));

		// The rail path is compared with equals, so the station must be the only row; neither the
		// stop nor the pin may appear.
		assertEquals(Arrays.asList(g + "R" + station + "|Market Town Rail Station|Market Town"), rows(suggest("rail", "market")));

		// The blank query that opens the search offers what each screen handles.
		assertEquals(Arrays.asList(g + "I|My location|", g + "M|Map|", g + "F|My places|"), rows(suggest("jp", " ")));
		// A query of two spaces is treated as blank just like one space, and gives the same three
		// fixed rows, each with an empty second line.
		assertEquals(Arrays.asList(g + "I|My location|", g + "M|Map|", g + "F|My places|"), rows(suggest("fv", "  ")));
	}

	@Test
	public void queryMatchingNothingGivesAnEmptyCursor() {
		// No match gives a cursor with no rows, not null.
		assertEquals(0, suggest("fv", "zzqx").getCount());
		assertEquals(0, suggest("jp", "zzqx").getCount());
		// A place is no station.
		assertEquals(0, suggest("rail", "Town Hall").getCount());
	}

	@Test
	public void geocoderAndReverseGeocoderGiveOnePlace() {
		// Read by name, as the planner and My Places do, and by position, as the map does.
		Cursor c = resolver.query(Uri.parse(base + "geocoder/P3"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(51991500, c.getInt(c.getColumnIndex("LATITUDE")));
		assertEquals(-1013000, c.getInt(c.getColumnIndex("LONGITUDE")));
		assertEquals("Riverside Park", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals("Market Town", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		// Columns 1 to 4 hold the name, the area, and the latitude and longitude as integers in
		// millionths of a degree.
		assertEquals("Riverside Park|Market Town|51991500|-1013000", c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getInt(4));
		c.close();
		// An unknown key gives an empty cursor.
		assertEquals(0, resolver.query(Uri.parse(base + "geocoder/P99"), null, null, null, null).getCount());

		// As GeocodeTask asks: the place nearest to Market Square is the Town Hall.
		c = resolver.query(Uri.parse(base + "revgeocoder/" + String.format(Locale.US, "%09d%d", 52000000, -1000000)), null, null, null, null);
		assertTrue(c.moveToFirst());
		// The Town Hall lies 500 units north and 1000 units west of the query point.
		assertEquals("Town Hall|High Street, Market Town|52000500|-1001000", c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getInt(4));
		c.close();
	}
}
