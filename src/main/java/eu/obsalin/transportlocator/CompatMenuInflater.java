/*
 * MenuInflater wrapper that scans each menu's XML before handing it to the activity's real
 * inflater. During the scan it records in ActionBarCompat.hiddenItemIds the id of every item whose
 * showAsAction has ifRoom or always set. The ids come from the raw resource, not from the inflated
 * menu, and are added on every inflate.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Inflates menus through the activity's own inflater, first noting in ActionBarCompat.hiddenItemIds the
 * items that the menu XML asks to show as actions.
 */
final class CompatMenuInflater extends MenuInflater {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final ActionBarCompat actionBar;
	private final Activity activity;
	private final MenuInflater inflater;

	CompatMenuInflater(ActionBarCompat actionBar, Activity activity, MenuInflater inflater) {
		super(activity);
		this.actionBar = actionBar;
		this.activity = activity;
		this.inflater = inflater;
	}

	@Override
	public void inflate(int menuRes, Menu menu) {
		readActionItemIds(menuRes);
		inflater.inflate(menuRes, menu);
	}

	private void readActionItemIds(int menuRes) {
		XmlResourceParser parser = activity.getResources().getXml(menuRes);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
					int showAsAction = parser.getAttributeIntValue(ANDROID_NS, "showAsAction", 0);
					// This is a bitwise test. ifRoom|withText is 5, and 5 & 3 is 1, so that item
					// is recorded; never (0) or withText alone (4) is not.
					if ((showAsAction & (MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_ALWAYS)) != 0) {
						// An item without an id is recorded as 0.
						actionBar.hiddenItemIds.add(parser.getAttributeResourceValue(ANDROID_NS, "id", 0));
					}
				}
			}
		} catch (Exception e) {
			// A failed scan is only logged, and inflate still runs afterwards, so the menu appears
			// without the ids from that scan.
			Log.w("CompatMenuInflater", "cannot read menu " + menuRes, e);
		} finally {
			// The parser is closed on every path, including a failure.
			parser.close();
		}
	}
}
