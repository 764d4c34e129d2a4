/*
 * Flat-list counterpart of the expandable adapter's child rows. Each row shows one departure from
 * the list passed in: the service, plus the operator when the viewer's showOperator is set, the
 * destination, and either a countdown against viewer.now or the scheduled clock time.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class DepartureListAdapter extends ArrayAdapter {
	private final LayoutInflater inflater;
	final DeparturesListViewer viewer;

	public DepartureListAdapter(final DeparturesListViewer viewer, final Context context,
			final List objects) {
		super(context, R.layout.departure_detail_layout, objects);
		this.viewer = viewer;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {
		int mins;
		View view = convertView;
		if (view == null) view = inflater.inflate(R.layout.departure_detail_layout, parent, false);
		final BoardDeparture departure = (BoardDeparture)getItem(position);
		final TextView lineText = (TextView)view.findViewById(R.id.departure_service);
		lineText.setText(viewer.showOperator ? departure.service + " - " + departure.operator : departure.service);
		final TextView destination = (TextView)view.findViewById(R.id.departure_dest);
		destination.setText(departure.destination);
		final TextView type = (TextView)view.findViewById(R.id.departure_type);
		final TextView scheduledTimeText = (TextView)view.findViewById(R.id.departure_sched);
		// A countdown is shown in liveMode 0 whenever expected exists, or in other modes only when
		// scheduled is missing; the else branch needs a non-null scheduled time.
		if (viewer.liveMode == 0 && departure.expected != null || viewer.liveMode != 0 && departure.scheduled == null && departure.expected != null) {
			mins = (int) ((departure.expected.toMillis(false) - viewer.now.toMillis(false)) / 60000);
			if (mins > 59) {
				// For example 130 minutes gives "2h 10 m"; 1 minute or less, or a time already
				// past, gives "DUE".
				scheduledTimeText.setText(mins / 60 + "h " + mins % 60 + " m");
			} else if (mins > 1) {
				scheduledTimeText.setText(mins + " mins");
			} else {
				scheduledTimeText.setText("DUE");
			}
			type.setText("LIVE");
		} else {
			mins = (int) ((departure.scheduled.toMillis(false) - viewer.now.toMillis(false)) / 60000);
			scheduledTimeText.setText(departure.scheduled.format("%H:%M"));
			type.setText("SCHD");
		}
		// mins comes from whichever time was shown, so a scheduled departure 4 minutes away is red
		// too.
		if (mins <= 5) scheduledTimeText.setTextColor(viewer.getResources().getColor(R.color.red));
		else scheduledTimeText.setTextColor(viewer.getResources().getColor(R.color.black));
		return view;
	}
}
