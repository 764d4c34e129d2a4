/*
 * Builds a stop editor whose constructor loads the icon, both descriptions and the line list from
 * StopDatabase. The loaded flag records whether the stop row was found, so callers can call show()
 * without checking anything first. Both buttons share one StopEditorClickListener, which reads
 * stopId and the edit fields when saving.
 */
package eu.obsalin.transportlocator;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Dialog for editing a stop's two descriptions. It shows a toast and cancels itself when the stop
 * cannot be read, and then is not shown.
 */
public final class StopEditorDialog extends Dialog {
	/**
	 * The stop being edited; StopEditorClickListener reads it when saving.
	 */
	int stopId;
	/**
	 * Set only once the stop row has been read; show() checks it.
	 */
	boolean loaded = false;

	public StopEditorDialog(final Context context, int id) {
		super(context);
		stopId = id;
		// Must come before setContentView, because Android needs window features requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.stop_editor);
		Cursor cursor = null;
		try {
			StopDatabase.open(context.getApplicationContext());
			cursor = StopDatabase.queryStop(stopId, null);
		} catch (Exception e) {
			;
		}
		if (cursor == null) {
			Toast.makeText(context, R.string.message_unknown, Toast.LENGTH_SHORT).show();
			cancel();
		} else if (cursor.moveToFirst()) {
			loaded = true;
			setTitle(R.string.title_stop_editor);
			String type = cursor.getString(cursor.getColumnIndex("Type"));
			String bearing = cursor.getString(cursor.getColumnIndex("Bearing"));
			String ind = cursor.getString(cursor.getColumnIndex("Ind"));
			ImageView im = (ImageView) findViewById(R.id.stopImage);
			im.setImageResource(BalloonOverlayItem.iconFor(type,bearing,ind,true));
			this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ic_menu_edit);
			((EditText) findViewById(R.id.stopDesc1)).setText(cursor.getString(cursor.getColumnIndex("Desc1")));
			((EditText) findViewById(R.id.stopDesc2)).setText(cursor.getString(cursor.getColumnIndex("Desc2")));
			// The stop cursor is closed before the line query starts, so this constructor never
			// holds two cursors open at once.
			cursor.close();
			// query and display line data
			TextView ln = (TextView) findViewById(R.id.lines);
			StringBuilder sb = new StringBuilder();
			Cursor lineCur;
			try {
				StopDatabase.open(context.getApplicationContext());
				lineCur = StopDatabase.queryLines(stopId);
				int count = lineCur.getCount();
				if (count > 0) {
					sb.append("Lines ");
					if (lineCur.moveToFirst()) {
						sb.append(lineCur.getString(0));
					}
					while (lineCur.moveToNext()) {
						sb.append(", ");
						sb.append(lineCur.getString(0));
					}
					ln.setText(sb);
				}
				lineCur.close();
			} catch (Exception e) {
				;
			}
			
			// One listener serves both buttons and tells them apart by view id.
			StopEditorClickListener listener = new StopEditorClickListener(this);
			Button button = (Button) findViewById(R.id.saveButton);
			button.setOnClickListener(listener);
			button = (Button) findViewById(R.id.cancelButton);
			button.setOnClickListener(listener);
		} else {
			// An empty result is still a cursor and must be closed before cancelling.
			cursor.close();
			Toast.makeText(context, R.string.message_unknown, Toast.LENGTH_SHORT).show();
			cancel();
		}
	}

	@Override
	public void show() {
		if (loaded) super.show();
	}
	
}
