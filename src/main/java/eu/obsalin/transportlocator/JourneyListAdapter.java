/*
 * Shows each saved journey plan as a from description, a date-and-time line and a to description.
 * The constructor stores the date and time formatters and the resources on the viewer, where
 * bindView reads them back. It starts with no cursor, so no rows appear until one is supplied.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Adapts a {@linkplain Cursor} of saved Journey Plans to the ListView
 * 
 * 
 *
 */
final class JourneyListAdapter extends CursorAdapter {
	final JourneyListViewer viewer;
	private final LayoutInflater inflater;
	public JourneyListAdapter(JourneyListViewer activity, Context context) {
		super(context, null);
		this.viewer = activity;
		inflater = LayoutInflater.from(context);
		viewer.dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		viewer.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		viewer.resources = viewer.getResources();
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {

		TextView text = (TextView) view.findViewById(R.id.fromDesc1);
		text.setText(cursor.getString(cursor.getColumnIndex("fDesc1")));
		
		// jOp chooses the label: an even value uses text_to_arrive and an odd one uses
		// text_to_depart, so 3 gives the depart label.
		int jopt = cursor.getInt(cursor.getColumnIndex("jOp"));
		
		text = (TextView) view.findViewById(R.id.deptime);
		
		Calendar c = Calendar.getInstance();
		// jDT holds epoch milliseconds, which are formatted with the viewer's medium date and
		// short time formats.
		c.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("jDT")));
		Date date = c.getTime();
		
		text.setText(String.format("%s %s at %s", viewer.resources.getString(jopt % 2 == 0 ? R.string.text_to_arrive : R.string.text_to_depart), viewer.dateFormat.format(date), viewer.timeFormat.format(date)));

		text = (TextView) view.findViewById(R.id.toDesc1);
		text.setText(cursor.getString(cursor.getColumnIndex("tDesc1")));
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.journey_list_item, parent, false);
	}
}
