/*
 * Fills each stop list row from the current cursor row: an icon chosen from the Type, Bearing and
 * Ind columns, two description lines and a lines text. newView creates a row with a height taken
 * from the theme, and bindView fills it. For most stop types the lines text comes from the row's
 * Lines column. When that is empty it comes from a StopDatabase lookup by the stop id in column 0.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Binds stop rows to the items of the stop list.
 */
final class StopListViewerAdapter extends CursorAdapter {
	final StopListViewer viewer;
    private final LayoutInflater inflater;
    /**
     * The layout inflated for every new row; it is set once, in the constructor.
     */
    private int layoutResId;

    /**
     * Starts with a null cursor, so the list stays empty until a cursor is supplied.
     */
    public StopListViewerAdapter(final StopListViewer viewer, final Context context) {
        super(context, null);
        this.viewer = viewer;
        inflater = LayoutInflater.from(context);
        layoutResId = R.layout.stop_list_item;
    }
    
    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        final ImageView im = (ImageView) view.findViewById(R.id.stopImage);
    	// Columns are looked up by name, so the cursor must carry Type, Bearing, Ind, Lines, Desc1
    	// and Desc2; getColumnIndex returns -1 for a missing column.
    	String type = cursor.getString(cursor.getColumnIndex("Type"));			
        String bearing = cursor.getString(cursor.getColumnIndex("Bearing"));
        String ind = cursor.getString(cursor.getColumnIndex("Ind"));
        String lines = cursor.getString(cursor.getColumnIndex("Lines"));
        im.setImageResource(BalloonOverlayItem.iconFor(type, bearing, ind, true));
		TextView desc1 = (TextView) view.findViewById(R.id.stopDesc1);
		TextView desc2 = (TextView) view.findViewById(R.id.stopDesc2);
		TextView ln = (TextView) view.findViewById(R.id.lines);
		// These types fill both description lines and blank the lines view. Rows are recycled, so
		// without blanking a row could keep another stop's lines.
		if ("GUGD".equals(type)) {
			desc1.setText(cursor.getString(cursor.getColumnIndex("Desc1")));
			// GUGD shows the Lines column as the second description line instead of in the lines
			// view.
			desc2.setText(cursor.getString(cursor.getColumnIndex("Lines")));
			ln.setText("");
		} else if ("MUG".equals(type)) {
			desc1.setText(cursor.getString(cursor.getColumnIndex("Desc2")));
			desc2.setText(cursor.getString(cursor.getColumnIndex("Desc1")));
			ln.setText("");
		} else if ("UGD".equals(type)) {
			desc1.setText(cursor.getString(cursor.getColumnIndex("Desc2")));
			// UGD appends a fixed suffix: Desc1 "Central" shows as "Central services", and a null
			// Desc1 shows as "null services".
			desc2.setText(cursor.getString(cursor.getColumnIndex("Desc1")) + " services");
			ln.setText("");
		} else if ("GRLS".equals(type)) {
			desc1.setText(cursor.getString(cursor.getColumnIndex("Desc1")));
			desc2.setText(cursor.getString(cursor.getColumnIndex("Desc2")));
			ln.setText("");
		} else {
			desc1.setText(cursor.getString(cursor.getColumnIndex("Desc1")));
			desc2.setText(cursor.getString(cursor.getColumnIndex("Desc2")));
            // get the line numbers from the Lines data, and, if available, update the view:
            int stopIdentity = cursor.getInt(0);
            final StringBuilder sb = new StringBuilder();
            // A stored non-empty Lines value wins. Otherwise lines are looked up and joined with
            // ", ", for example "5, 12".
            if (lines != null && lines.length() > 0) {
            	sb.append(lines);
            } else {
		        // Any failure leaves sb empty, so the lines view is cleared.
		        try {
					// The lookup runs on the thread that binds the row, again on every bind of a
					// row whose Lines value is empty; nothing caches the result.
					StopDatabase.open(viewer.getApplicationContext());
					Cursor lineCur = StopDatabase.queryLines(stopIdentity);
					int count = lineCur.getCount();
					if (count > 0) {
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
            // The text is set even when sb is empty, so a recycled row drops the previous stop's
            // lines.
            ln.setText(sb);
		}
    }

    @Override
    public final View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // attachToRoot is false because the list attaches the row itself; parent only supplies the
        // layout params used during inflation.
        final View view = inflater.inflate(layoutResId, parent, false);
        Resources resources = viewer.getResources();
        TypedValue outValue = new TypedValue();
        // Row height comes from the theme attribute stopListItemHeight, with the normal_height
        // dimension as fallback.
        int[] sectionSetting = new int[] { R.attr.stopListItemHeight };
        int standardStopListItemHeightPix = resources.getDimensionPixelSize(R.dimen.normal_height);
        // A new TypedValue's data is 0, so no separate style resource is given and the attribute
        // is resolved from the context's theme.
        final TypedArray normTheme = context.obtainStyledAttributes(outValue.data, sectionSetting);
        // When the attribute is absent the fallback from normal_height is kept.
        standardStopListItemHeightPix = normTheme.getDimensionPixelSize(0, standardStopListItemHeightPix);
        // The TypedArray is recycled as soon as its one value is read and must not be used after
        // this.
        normTheme.recycle();
        // alter the layout param
        final ViewGroup item = (ViewGroup) view.findViewById(R.id.stopListItem);
        // The height is set once per created row; bindView never changes it, so recycled rows keep
        // it.
        final ViewGroup.LayoutParams p = item.getLayoutParams();
        p.height = standardStopListItemHeightPix;
        item.setLayoutParams(p);
        return view;
    }
}
