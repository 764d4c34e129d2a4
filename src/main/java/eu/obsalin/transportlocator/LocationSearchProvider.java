/*
 * Serves search suggestions and single-place lookups from two sources: stops stored in
 * StopDatabase and a remote geocoding service. query branches on the first path segment.
 * Suggestion paths list stored stops first and fill the remaining rows with geocoded places, while
 * geocoder and revgeocoder return one place row. lookup caches each place it parses by id, query
 * caches whole result lists by query text, and each cache is guarded by synchronizing on the cache
 * itself.
 */
package eu.obsalin.transportlocator;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The search provider at content://<search_authority>/.
 * fv/, jp/ and rail/search_suggest_query, with the query as the selection argument, give suggestion rows:
 * _id, suggest_text_1, suggest_text_2, suggest_intent_data_id (the key), suggest_intent_data (.../geocoder),
 * so a picked row opens .../geocoder/<key>. The key is I (current location), M (map) or F (My Places)
 * (fv and jp), offered for a blank query; R<rowid> (a rail station) or S<rowid> (another stored stop or place); or a
 * geocoder id (fv and jp). rail gives stations only.
 * geocoder/<id> and revgeocoder/<%09d latE6><lngE6> give one row, or none: _id, suggest_text_1 (name),
 * suggest_text_2 (second line), LATITUDE, LONGITUDE (E6).
 */
public final class LocationSearchProvider extends ContentProvider {
	/**
	 * addRow fills the columns in this order, so readers such as MapSearchResultClickListener take
	 * the key from index 3.
	 */
	static final String[] SUGGEST_COLUMNS = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
			SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, SearchManager.SUGGEST_COLUMN_INTENT_DATA};
	/**
	 * placeCursor fills these from a place array, skipping the id at index 0 and keeping the E6
	 * values as stored.
	 */
	static final String[] PLACE_COLUMNS = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
			"LATITUDE", "LONGITUDE"};

	// Address component types left out of a second line.
	final AddressComponentTypes omittedTypes = new AddressComponentTypes(this);
	// Geocoder id -> place {id, name, second line, latE6, lngE6}.
	final RecentLocationCache placesById = new RecentLocationCache(this);
	// Query -> the places found for it.
	final RecentPlaceCache placesByQuery = new RecentPlaceCache(this);
	// The geocoder request in progress; a newer one aborts it.
	volatile HttpPost pendingLookup;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the first segment picks the branch, and geocoder and revgeocoder read their
		// argument from the last segment. Any other first segment is handled like fv or jp, since
		// only rail is singled out.
		String path = uri.getPathSegments().get(0);
		if (path.equals("geocoder")) {
			return placeCursor(findPlace(uri.getLastPathSegment()));
		}
		if (path.equals("revgeocoder")) {
			String point = uri.getLastPathSegment();
			// The first nine characters are the zero-padded latitude, parsed and printed again to
			// drop the padding; the rest is sent unchanged as the longitude. For example
			// 051507400-0127700 sends 51507400 and -0127700. A point shorter than nine characters,
			// or with a non-numeric head, throws.
			ArrayList found = lookup("revgeocode.php", new String[]{String.valueOf(Integer.parseInt(point.substring(0, 9))), point.substring(9)});
			// Only the first place found is used; a failed or empty lookup gives an empty cursor.
			return placeCursor(found == null || found.isEmpty() ? null : (Object[]) found.get(0));
		}

		Context context = getContext();
		boolean rail = path.equals("rail");
		String query = selectionArgs != null && selectionArgs.length > 0 && selectionArgs[0] != null ? selectionArgs[0].trim() : "";
		String limit = uri.getQueryParameter("limit");
		// Defaults to 50 rows; a non-numeric limit throws NumberFormatException.
		int max = limit != null ? Integer.parseInt(limit) : 50;
		String data = "content://" + context.getString(R.string.search_authority) + "/geocoder";
		MatrixCursor cursor = new MatrixCursor(SUGGEST_COLUMNS);

		if (query.length() == 0) {
			if (!rail) {
				addRow(cursor, context.getString(R.string.text_my_current_loc), "", "I", data);
				addRow(cursor, context.getString(R.string.menu_title_map), "", "M", data);
				addRow(cursor, context.getString(R.string.menu_title_my_places), "", "F", data);
			}
			return cursor;
		}

		StopDatabase.getInstance(context);
		String like = "%" + query + "%";
		Cursor stops = StopDatabase.db.rawQuery("SELECT rowid, Desc1, Desc2, Atco FROM Stops WHERE (Desc1 LIKE ? OR Desc2 LIKE ?)"
				+ (rail ? " AND Atco LIKE '910%'" : "") + " ORDER BY Desc1", new String[]{like, like});
		// Stops take up to max rows first, and the geocoded places below only get what is left.
		// For example, 48 stops under a limit of 50 leave room for 2 places.
		while (stops.moveToNext() && cursor.getCount() < max) {
			String atco = stops.getString(3);
			// An Atco starting with 910 gives key R and anything else S, each followed by the
			// rowid, for example S1234.
			addRow(cursor, stops.getString(1), stops.getString(2), (atco.startsWith("910") ? "R" : "S") + stops.getLong(0), data);
		}
		stops.close();

		if (!rail) {
			ArrayList found;
			synchronized (placesByQuery) {
				// The lookup runs outside the lock, so two threads missing on the same query may
				// both ask the backend, and the later put wins. A null result is never stored, so
				// a failed or aborted lookup is tried again next time.
				found = (ArrayList) placesByQuery.get(query);
			}
			if (found == null) {
				found = lookup("geocode.php", new String[]{query});
				if (found != null) {
					synchronized (placesByQuery) {
						placesByQuery.put(query, found);
					}
				}
			}
			for (int i = 0; found != null && i < found.size() && cursor.getCount() < max; i++) {
				Object[] place = (Object[]) found.get(i);
				// Geocoded rows use the place id as their key, which findPlace then finds in
				// placesById.
				addRow(cursor, place[1], place[2], place[0], data);
			}
		}
		return cursor;
	}

	static void addRow(MatrixCursor cursor, Object text1, Object text2, Object key, String data) {
		// The _id is the row count before the add, so ids run 0, 1, 2 in row order.
		cursor.addRow(new Object[]{cursor.getCount(), text1, text2, key, data});
	}

	static Cursor placeCursor(Object[] place) {
		MatrixCursor cursor = new MatrixCursor(PLACE_COLUMNS);
		if (place != null) {
			cursor.addRow(new Object[]{0, place[1], place[2], place[3], place[4]});
		}
		return cursor;
	}

	Object[] findPlace(String id) {
		Object[] place;
		synchronized (placesById) {
			// lookup stores every place it parses here, so an id picked from a recent suggestion
			// list is normally answered without a network call.
			place = (Object[]) placesById.get(id);
		}
		if (place == null) {
			// On a cache miss the id is sent as the second form value after an empty first one,
			// and the first place returned is taken. The result is null when nothing is found or
			// the request fails.
			ArrayList found = lookup("geocode.php", new String[]{"", id});
			if (found != null && !found.isEmpty()) {
				place = (Object[]) found.get(0);
			}
		}
		return place;
	}

	/** Asks the geocoding backend; the places found, or null when it cannot be reached. */
	ArrayList lookup(String page, String[] values) {
		HttpPost post = new HttpPost(getContext().getString(R.string.http_base) + page);
		// Aborting the request still in flight makes its execute throw, so that older caller gets
		// null; the newest call from any thread wins.
		HttpPost previous = pendingLookup;
		if (previous != null) {
			previous.abort();
		}
		pendingLookup = post;
		try {
			ArrayList params = new ArrayList();
			// StopDatabase.buildParams builds the form parameters from the auth tag and the
			// values.
			StopDatabase.buildParams(getContext().getString(R.string.authtag_a), values, params);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			InputStream in = new DefaultHttpClient().execute(post).getEntity().getContent();
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("Place");
			ArrayList found = new ArrayList();
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				// The second line joins the address components whose type is not left out.
				StringBuilder line2 = new StringBuilder();
				NodeList parts = e.getElementsByTagName("C");
				for (int j = 0; j < parts.getLength(); j++) {
					Element part = (Element) parts.item(j);
					if (!omittedTypes.contains(part.getAttribute("type"))) {
						// For example, components A, B and C, with the type of C left out, give
						// "A, B".
						line2.append(line2.length() > 0 ? ", " : "").append(part.getTextContent());
					}
				}
				// placeCursor and the suggestion rows index into this {id, name, second line,
				// latE6, lngE6} layout. A missing or non-numeric latE6 or lngE6 throws, and then
				// the whole lookup returns null.
				Object[] place = {e.getAttribute("id"), e.getAttribute("name"), line2.toString(),
						Integer.valueOf(e.getAttribute("latE6")), Integer.valueOf(e.getAttribute("lngE6"))};
				found.add(place);
				synchronized (placesById) {
					placesById.put(place[0], place);
				}
			}
			in.close();
			return found;
		} catch (Exception e) {
			// Every failure, whether an abort, a network error or a parse error, comes back as
			// null.
			return null;
		} finally {
			new ClearProviderRunnable(this).run();
		}
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
