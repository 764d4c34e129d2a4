/*
 * Feeds an expandable list from the viewer's shared departures, groupStarts and groupCount, which
 * must agree with each other whenever the list draws. Group rows show the first departure of a
 * section plus the viewer's summary of later ones. Child rows show one departure each, either as a
 * countdown when a live time is chosen or as a scheduled clock time otherwise. The viewer's now
 * field is the reference time for every countdown.
 */
package eu.obsalin.transportlocator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * Shows the viewer's departures in sections. groupStarts holds each group's first index into that list,
 * and groupCount is the number of groups. Each group runs up to the next start, and the last runs
 * to the end of the list.
 */
public class DepartureExpandableAdapter extends BaseExpandableListAdapter {
	final LayoutInflater inflater;
	final DeparturesListViewer viewer;

	DepartureExpandableAdapter(final DeparturesListViewer departuresListViewer) {
		viewer = departuresListViewer;
		inflater = LayoutInflater.from(viewer);
	}

	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		// The index is the group's start plus childPosition; a groupPosition past the end of
		// groupStarts uses the last start instead.
		return groupPosition > viewer.groupStarts.length - 1 ? viewer.departures.get(viewer.groupStarts[viewer.groupStarts.length - 1] + childPosition)
		    : viewer.departures.get(viewer.groupStarts[groupPosition] + childPosition);
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		// The child id is the child's index in departures.
		return viewer.groupStarts[groupPosition] + childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView,
			final ViewGroup parent) {
		int mins;
		View view = convertView;
		if (view == null) view = inflater.inflate(R.layout.departure_detail_layout, parent, false);

		final BoardDeparture departure = (BoardDeparture)getChild(groupPosition, childPosition);
		final TextView destination = (TextView)view.findViewById(R.id.departure_dest);
		destination.setText(departure.destination);
		final TextView type = (TextView)view.findViewById(R.id.departure_type);
		final TextView scheduledTimeText = (TextView)view.findViewById(R.id.departure_sched);
		// liveMode 0 shows a countdown whenever an expected time exists; any other liveMode shows
		// one only for departures with no scheduled time. Otherwise scheduled must be non-null,
		// since the else branch reads it.
		if (viewer.liveMode == 0 && departure.expected != null || viewer.liveMode != 0 && departure.scheduled == null && departure.expected != null) {
			// Integer division truncates toward zero: 75 minutes gives "1h 15 m", 30 gives "30
			// mins", and 1 or less, including times already past, gives "DUE".
			mins = (int) ((departure.expected.toMillis(false) - viewer.now.toMillis(false)) / 60000);
			if (mins > 59) {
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
		// Red marks departures five minutes or less away, past ones included, since mins can be
		// negative.
		if (mins <= 5) scheduledTimeText.setTextColor(viewer.getResources().getColor(R.color.red));
		else scheduledTimeText.setTextColor(viewer.getResources().getColor(R.color.black));

		return view;
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		// With groupStarts {0, 3, 7}, groupCount 3 and 10 departures, the groups hold 3, 4 and 3
		// children.
		return groupPosition + 1 < viewer.groupCount ? viewer.groupStarts[groupPosition + 1] - viewer.groupStarts[groupPosition]
		    : viewer.departures.size() - viewer.groupStarts[groupPosition];
	}

	@Override
	public Object getGroup(final int groupPosition) {
		return viewer.departures.get(viewer.groupStarts[groupPosition]);
	}

	@Override
	public int getGroupCount() {
		return viewer.groupCount;
	}

	@Override
	public long getGroupId(final int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent) {
		CharSequence position;
		String subtitle;

		View view = convertView;
		if (view == null) view = inflater.inflate(R.layout.departure_detail_group, parent, false);
		final BoardDeparture departure = viewer.departures.get(viewer.groupStarts[groupPosition]);
		final CharSequence tempTitle = viewer.describeLaterDepartures(groupPosition);

		final TextView title = (TextView)view.findViewById(R.id.departure_service);
		final TextView subtitleTextView = (TextView)view.findViewById(R.id.departure_group_comment);
		final TextView positionTextView = (TextView)view.findViewById(R.id.departure_group_next);
		final TextView destinationTextView = (TextView)view.findViewById(R.id.departure_group_later);
		// Underground stops get the line's own colours
		if (viewer.atcoCode.startsWith("ZZLU", 4)) {
			title.setText(departure.service);
			// service must have at least three characters; its first three key both LineStyles
			// maps, and with no background entry the colouring is skipped.
			final String lineAbrev = departure.service.substring(0, 3);
			final Integer tempBg = (Integer)LineStyles.lineBackgroundColors.get(lineAbrev);
			if (tempBg != null) {
				view.setBackgroundResource(tempBg);
				// A background entry needs a foreground entry for the same key, or unboxing the
				// null lookup here throws.
				title.setTextColor(viewer.getResources().getColor((Integer)LineStyles.lineForegroundColors.get(lineAbrev)));
				subtitleTextView.setTextColor(viewer.getResources().getColor((Integer)LineStyles.lineForegroundColors.get(lineAbrev)));
				positionTextView.setTextColor(viewer.getResources().getColor((Integer)LineStyles.lineForegroundColors.get(lineAbrev)));
				destinationTextView.setTextColor(viewer.getResources().getColor((Integer)LineStyles.lineForegroundColors.get(lineAbrev)));
			}
			subtitle = "next, to " + departure.destination;
			position = viewer.describeDeparture(departure, " ");
		} else {
			title.setText(departure.service + " " + departure.destination);
			// 0x22000000 is black at low alpha, a faint tint over the list background.
			view.setBackgroundColor(0x22000000);
			subtitleTextView.setBackgroundColor(0x22000000);
			subtitle = "";
			position = viewer.describeDeparture(departure, "next ");
		}

		subtitleTextView.setText(subtitle);
		positionTextView.setText(position);
		// The later summary gets its "then " prefix only when non-empty, so the line is blank when
		// there is nothing further to describe.
		destinationTextView.setText(tempTitle.length() > 0 ? "then " + tempTitle : "");

		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from positions, so they change whenever the departure list is rebuilt.
		return false;
	}

	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		return true;
	}
}
