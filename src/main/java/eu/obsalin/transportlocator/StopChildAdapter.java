/*
 * Binds stop rows from a cursor into list items that show a stop icon, a description and a line
 * summary. newView only inflates the item layout, and bindView fills it for each row, choosing
 * columns by stop type. For ordinary stops with an empty Lines column, bindView falls back to a
 * line query in StopDatabase, so binding can touch the database once per row.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class StopChildAdapter extends CursorAdapter {
	private final LayoutInflater inflater;
	private int layoutResId;
	private Context context;
	
	public StopChildAdapter(Context context, Cursor cursor) {
		super(context, cursor);
		inflater = LayoutInflater.from(context);
		layoutResId = R.layout.stop_child_list_item;
		this.context = context;
	}
	
	
	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		ImageView im = (ImageView) view.findViewById(R.id.stopImage);
		String type = cursor.getString(cursor.getColumnIndex("Type"));			
        String bearing = cursor.getString(cursor.getColumnIndex("Bearing"));
        String ind = cursor.getString(cursor.getColumnIndex("Ind"));
        String lines = cursor.getString(cursor.getColumnIndex("Lines"));
        // Passes false as the last flag, whereas StopListViewerAdapter passes true for the same
        // columns.
        im.setImageResource(BalloonOverlayItem.iconFor(type, bearing, ind, false));
		TextView desc1 = (TextView) view.findViewById(R.id.stopDesc1);
		TextView ln = (TextView) view.findViewById(R.id.lines);
		// GUGD and MUG rows show Desc2 with their Lines column. UGD rows show Desc2 with Desc1 as
		// a service label, so Desc1 "Red" gives "Red services". All other types show Desc1 with a
		// line list.
		if ("GUGD".equals(type) || "MUG".equals(type)) {
			desc1.setText(cursor.getString(cursor.getColumnIndex("Desc2")));
			ln.setText(cursor.getString(cursor.getColumnIndex("Lines")));
		} else if ("UGD".equals(type)) {
			desc1.setText(cursor.getString(cursor.getColumnIndex("Desc2")));
			ln.setText(cursor.getString(cursor.getColumnIndex("Desc1")) + " services");
		} else {
			desc1.setText(cursor.getString(cursor.getColumnIndex("Desc1")));
			// get the line numbers from the Lines data, and, if available, update the view:
			int stopIdentity = cursor.getInt(0);
			StringBuilder sb = new StringBuilder();
			if (lines != null && lines.length() > 0) {
				sb.append(lines);
			} else {
				// If opening or querying the database fails, the builder stays empty, so the lines
				// view is cleared instead of keeping text from a recycled item.
				try {
					StopDatabase.open(context.getApplicationContext());
					Cursor lineCur = StopDatabase.queryLines(stopIdentity);
					int count = lineCur.getCount();
					if (count > 0) {
						// Joins line names with commas, so rows 5, 12 and 40 give "5, 12, 40".
						if (lineCur.moveToFirst()) {
							sb.append(lineCur.getString(0));
						}
						while (lineCur.moveToNext()) {
							sb.append(", ");
							sb.append(lineCur.getString(0));
						}
					}
					lineCur.close();
				} catch (Exception e) {
					;
				}
			}
			ln.setText(sb);
		} 
	}
		
	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(layoutResId, parent, false);
	}

}
