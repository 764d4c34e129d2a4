/*
 * Rail variant of the expandable departures adapter. It keeps the superclass grouping, but
 * children use the rail row layout with platform, expected and scheduled times and a lateness
 * note, and group headings come from the active sort comparator. Group rows state how long until
 * the section's first departure, using the expected time where known and the scheduled time
 * otherwise.
 */
package eu.obsalin.transportlocator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class RailDepartureExpandableAdapter extends DepartureExpandableAdapter {
	/**
	 * The same viewer the superclass holds, kept here as a private reference for these overrides.
	 */
	private final DeparturesListViewer viewer;

	public RailDepartureExpandableAdapter(final DeparturesListViewer departuresList) {
		super(departuresList);
		viewer = departuresList;
	}

	@Override
	public final View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView,
			final ViewGroup parent) {
		String expectedString;
		int minsLate;
		View view = convertView;
		if (view == null) view = inflater.inflate(R.layout.departure_detail_layout_rail, parent, false);

		final BoardDeparture departure = (BoardDeparture)getChild(groupPosition, childPosition);
		final TextView platform = (TextView)view.findViewById(R.id.departure_platform);
		// platform must be non-null with at least one character; the text after the first
		// character is the platform shown.
		platform.setText("Pl. " + departure.platform.substring(1));
		// the first character of the platform code carries its status
		final char first = departure.platform.charAt(0);
		// 'X' shows red, 'C' black, and any other status character grey.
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
			expectedString = departure.expected.format("%H:%M");
			// Lateness is expected minus scheduled, so scheduled must be set; scheduled 10:00 and
			// expected 10:07 give "7 m late", and an early train reads "On time".
			minsLate = (int) ((departure.expected.toMillis(false) - departure.scheduled.toMillis(false)) / 60000);
			if (minsLate > 0) commentText.setText(minsLate + " m late");
			else commentText.setText("On time");
		} else {
			expectedString = "--:--";
			commentText.setText("No Report");
			minsLate = 0;
		}
		scheduledTimeText.setText(departure.scheduled.format("%H:%M"));
		// Only a late train shows its expected time, in red; otherwise the expected field repeats
		// the scheduled time in black.
		if (minsLate > 0) expectedTimeText.setTextColor(viewer.getResources().getColor(R.color.red));
		else {
			expectedString = scheduledTimeText.getText().toString();
			expectedTimeText.setTextColor(viewer.getResources().getColor(R.color.black));
		}
		expectedTimeText.setText(expectedString);
		return view;
	}

	@Override
	public final View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
		View view = convertView;
		if (view == null) view = inflater.inflate(R.layout.departure_detail_group, parent, false);
		final BoardDeparture departure = viewer.departures.get(viewer.groupStarts[groupPosition]);
		final TextView title = (TextView)view.findViewById(R.id.departure_service);
		// sortIndex must be a valid index into DeparturesListViewer.sortComparators.
		title.setText(DeparturesListViewer.sortComparators[viewer.sortIndex].groupTitle(departure));
		final TextView subtitleTextView = (TextView)view.findViewById(R.id.departure_group_comment);
		final TextView positionTextView = (TextView)view.findViewById(R.id.departure_group_next);
		final TextView destinationTextView = (TextView)view.findViewById(R.id.departure_group_later);
		final String subtitle = "";
		String position = "next";
		// Group rows always get the faint tint; unlike the superclass, no line colours apply.
		view.setBackgroundColor(0x22000000);
		subtitleTextView.setText(subtitle);
		final CharSequence tempTitle = viewer.describeLaterDepartures(groupPosition);
		destinationTextView.setText(tempTitle.length() > 0 ? "then " + tempTitle : "");
		if (departure.expected != null || departure.scheduled != null) {
			// Uses expected when present, else scheduled, minus viewer.now: 125 minutes gives
			// "next in 2h 5 m", 12 gives "next in 12 min", and 0 or less gives "next is about to
			// depart".
			final int mins = (int) (((departure.expected != null ? departure.expected.toMillis(false) : departure.scheduled.toMillis(false)) - viewer.now
					.toMillis(false)) / 60000);
			if (mins > 59) {
				position += " in " + mins / 60 + "h " + mins % 60 + " m";
			} else if (mins > 0) {
				position += " in " + mins + " min";
			} else {
				position += " is about to depart";
			}
			positionTextView.setText(position);
		}
		return view;
	}
}
