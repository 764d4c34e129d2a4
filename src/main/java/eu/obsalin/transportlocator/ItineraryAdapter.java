/*
 * Binds each leg row of a journey-plan cursor into a journey_plan_item view, reading columns by
 * fixed position. bindView picks a connector graphic from the row's place in the cursor, a mode
 * icon and label from JourneyPlanViewer's tables, local depart and arrive times, an optionally
 * coloured line name, zone text with movement icons, and notes. Inflation happens separately in
 * newView, so bindView must set or clear every field it touches, because rows are reused.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Provides a way of presenting a Cursor as an array of custom rows
 * that represent each Journey Plan Item
 *
 */
final class ItineraryAdapter extends CursorAdapter {
	
	/**Must be populated with {@link StopDatabase#getInstance}*/
	StopDatabase dataHelper;
	Resources resources;
	final ItineraryViewer viewer;
	
	private final LayoutInflater inflater;
	
	public ItineraryAdapter(ItineraryViewer activity, Context context, Cursor c) {
		super (context, c);
		this.viewer = activity;
		inflater = LayoutInflater.from(context);
		dataHelper = StopDatabase.getInstance(context.getApplicationContext());
		resources = context.getResources();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView itemImageBg = (TextView) view.findViewById(R.id.routeStopImageBg);
		// A one-row cursor gets no connector. Otherwise the first row starts the line, the last
		// row ends it, and the rest continue it.
		if(cursor.isFirst()) {
			if(cursor.isLast()) {
				itemImageBg.setBackgroundResource(R.color.transparent);
			} else {
				itemImageBg.setBackgroundResource(R.drawable.route_start);
			}
		} else if(cursor.isLast()) {
			itemImageBg.setBackgroundResource(R.drawable.route_end);
		} else {
			itemImageBg.setBackgroundResource(R.drawable.route_mid);
		}
		ImageView stopImage = (ImageView) view.findViewById(R.id.sequence);
		int typ = cursor.getInt(2);
		int subTyp = cursor.getInt(3);
		// Types below 97 fall back to the subtype, so for those rows both the icon and the label
		// below come from the subtype.
		if(typ < 97) {
			typ = subTyp;
		}
		stopImage.setImageResource(JourneyPlanViewer.modeIcons[JourneyPlanViewer.modeCodes.get(typ)]);
		
		// Process Arrival/Departure times
		Time time = new Time();
		// new Time() starts in the device's default zone, which is saved here because parse3339
		// can change the object's zone. switchTimezone then converts back to local time before
		// formatting.
		String localTimeZone = time.timezone;

		TextView text = (TextView) view.findViewById(R.id.departTime);
		// A missing or unparseable time leaves the field empty.
		try {
			time.parse3339(cursor.getString(4));
			time.switchTimezone(localTimeZone);
			text.setText(time.format("%H:%M"));
		} catch(Exception ignore) {
			text.setText(null);
		}
		
		text = (TextView) view.findViewById(R.id.arriveTime);
		try {
			time.parse3339(cursor.getString(5));
			time.switchTimezone(localTimeZone);
			text.setText(time.format("%H:%M"));
		} catch(Exception ignore) {
			text.setText(null);
		}
		
		String fromService = cursor.getString(12);
		// An empty value or the "All Services" placeholder falls back to the next column.
		if(fromService == null || fromService.length() == 0 || fromService.equals("All Services")) {
			fromService = cursor.getString(13);
		}
		String toService = cursor.getString(20);
		if(toService == null || toService.length() == 0 || toService.equals("All Services")) {
			toService = cursor.getString(21);
		}
		
		text = (TextView) view.findViewById(R.id.planItemFrom);
		String fromName = cursor.getString(6);
		if(typ < 100 && subTyp == 2) {
			// For example, fromService "X1" and fromName "Name" give "X1 -  Name ". Here start is
			// 5 and end is 11, so the span covers " Name " with one space on each side and the
			// coloured block is padded.
			int start = fromService.length() + 3;
			int end = start + fromName.length() + 2;
			Spannable spannable = new SpannableString(fromService + " -  " + fromName + " ");
			String referer = cursor.getString(29);
			Integer rid = (Integer) LineStyles.lineForegroundColors.get(referer);
			Integer bid = (Integer) LineStyles.lineBackgroundColors.get(referer);
			// Colours are applied only when both maps know the referer; otherwise the name is
			// shown plain.
			if(rid != null && bid != null) {
				spannable.setSpan(new ForegroundColorSpan(resources.getColor(rid)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new BackgroundColorSpan(resources.getColor(bid)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			text.setText(spannable);
		} else {
			text.setText(fromService);
		}

		text = (TextView) view.findViewById(R.id.planItemDescription);
		// The mode's label resource is a format string filled with the from name, column 7 as an
		// int, the destination service and column 9.
		text.setText(String.format(viewer.getResources().getString(JourneyPlanViewer.modeLabels[JourneyPlanViewer.modeCodes.get(typ < 97 ? subTyp : typ)]), fromName, cursor.getInt(7), toService, cursor.getString(9)));
		
		text = (TextView) view.findViewById(R.id.zones);
		StringBuilder zones = new StringBuilder();
		LinearLayout icons = (LinearLayout) view.findViewById(R.id.info);
		// A reused row still holds icons from its previous binding, so they are cleared before new
		// ones are added.
		icons.removeAllViews();
		CharSequence zoneChars = cursor.getString(10);
		// Column 10 is read as 3-character records. A record starting with Z adds its third
		// character to the zone list, so "Z:4" adds " 4". Any other record is a key into
		// movementIcons, and an unknown key adds nothing.
		for(int i = 0; i < zoneChars.length(); i += 3) {
			if(zoneChars.charAt(i) == 'Z') {
				zones.append(" ").append(zoneChars.subSequence(i + 2, i + 3));
			} else {
				String key = zoneChars.subSequence(i, i + 3).toString();
				Integer id = (Integer) ItineraryViewer.movementIcons.get(key);
				if(id != null) {
					ImageView image = new ImageView(viewer);
					image.setImageResource(id);
					icons.addView(image, viewer.layoutParams);
				}
			}
		}
		if(zones.length() > 0) {
			text.setText(viewer.getResources().getString(R.string.text_zones) + zones);
		} else {
			text.setText(null);
		}

		text = (TextView) view.findViewById(R.id.notes);
		String notes = cursor.getString(8);
		// Empty notes hide the view instead of leaving a blank line.
		if(notes != null && notes.length() > 0) {
			text.setText(notes);
			text.setVisibility(View.VISIBLE);
		} else {
			text.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list attaches the row itself.
		return inflater.inflate(R.layout.journey_plan_item, parent, false);
	}
}
