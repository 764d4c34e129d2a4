/*
 * Rail departure rows for a flat list. Each item from the list passed in shows its platform with a
 * status colour, the destination, the operator, the scheduled time and a status comment. The
 * comment is chosen from the departure's status code and how late its expected time is.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class RailDepartureListAdapter extends ArrayAdapter {
	private final LayoutInflater inflater;
	final DeparturesListViewer viewer;

	public RailDepartureListAdapter(final DeparturesListViewer viewer, final Context context,
			final List objects) {
		super(context, R.layout.departure_detail_layout_rail, objects);
		this.viewer = viewer;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		CharSequence expectedString;
		int minsLate;
		View view = convertView;
		if (view == null) view = inflater.inflate(R.layout.departure_detail_layout_rail, parent, false);
		final BoardDeparture departure = (BoardDeparture)this.getItem(position);
		final TextView platform = (TextView)view.findViewById(R.id.departure_platform);
		// Null or one-character platform codes show a blank, and the status check below falls back
		// to a space, which colours grey.
		if (departure.platform != null && departure.platform.length() > 1) {
			platform.setText("Pl. " + departure.platform.substring(1));
		} else {
			platform.setText(" ");
		}
		// the first character of the platform code carries its status
		final char first = departure.platform != null && departure.platform.length() > 0 ? departure.platform.charAt(0) : ' ';
		if (first == 'X') platform.setTextColor(viewer.getResources().getColor(R.color.red));
		else if (first == 'C') platform.setTextColor(viewer.getResources().getColor(R.color.black));
		else platform.setTextColor(viewer.getResources().getColor(R.color.greyc));
		final TextView operator = (TextView)view.findViewById(R.id.departure_operator);
		operator.setText(viewer.showOperator ? "" : " - " + departure.operator);
		final TextView destination = (TextView)view.findViewById(R.id.departure_dest);
		destination.setText(departure.destination);
		final TextView expectedTimeText = (TextView)view.findViewById(R.id.departure_expected);
		final TextView commentText = (TextView)view.findViewById(R.id.departure_comment);
		final TextView scheduledTimeText = (TextView)view.findViewById(R.id.departure_sched);
		if (departure.expected != null) {
			// Needs scheduled whenever expected is set; the difference in whole minutes drives
			// both the late comment for status 1 and 2 and the red colour below.
			minsLate = (int) ((departure.expected.toMillis(false) - departure.scheduled.toMillis(false)) / 60000);
			// Each status sets the comment and expected text: -9 reads "no report", -1 and 9
			// "cancelled", 0 "on time", 1 and 2 report lateness, 3 "at platform" with arrival
			// time, 4 "departed" with departure time.
			switch (departure.status) {
				case -9:
					expectedString = "??:??";
					commentText.setText("no report");
					break;
				case -1:
					expectedString = "";
					commentText.setText("cancelled");
					break;
				case 0:
					expectedString = "";
					commentText.setText("on time");
					break;
				case 2:
				case 1:
					// With scheduled 14:00 and expected 14:12, minsLate is 12: the row reads "exp.
					// 14:12" and "12 m late"; 0 or less reads "on time".
					if (minsLate > 0) {
						expectedString = "exp. " + departure.expected.format("%H:%M");
						commentText.setText(minsLate + " m late");
					} else {
						expectedString = "";
						commentText.setText("on time");
					}
					break;
				case 3:
					expectedString = "arr. " + departure.expected.format("%H:%M");
					commentText.setText("at platform");
					break;
				case 4:
					expectedString = "dep. " + departure.expected.format("%H:%M");
					commentText.setText("departed");
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				default:
					expectedString = expectedTimeText.getText();
					break;
				case 9:
					expectedString = "";
					commentText.setText("cancelled");
					break;
			}
		} else {
			// No expected time means no lateness, so minsLate 0 keeps the expected field black.
			expectedString = "--:--";
			commentText.setText("No Report");
			minsLate = 0;
		}
		scheduledTimeText.setText(departure.scheduled.format("%H:%M"));
		// Red is used only when the expected time is after the scheduled one.
		if (minsLate > 0) expectedTimeText.setTextColor(viewer.getResources().getColor(R.color.red));
		else {
			expectedString = "";
			expectedTimeText.setTextColor(viewer.getResources().getColor(R.color.black));
		}
		expectedTimeText.setText(expectedString);
		return view;
	}
}
