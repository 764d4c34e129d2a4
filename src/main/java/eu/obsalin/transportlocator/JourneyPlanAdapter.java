/*
 * Builds the list rows for the viewer's itineraries. A null entry becomes the later row. A trip
 * uses the detailed layout, with one icon and label per leg, or the compact one-leg layout when
 * preferOneLine is set and mostChanges is at most 0. Start times show as a clock time or as a
 * signed countdown, and a time turns red when it is a minute or less away or already past. The
 * current itinerary's row is highlighted and selected, and its alarm bit for the viewer's alarm
 * choice is cleared and saved through AlarmSaveTask.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class JourneyPlanAdapter extends ArrayAdapter<Trip> {
    private final LayoutInflater inflater;
    /**
     * The layout chosen for the row being built; it is set at the start of each getView call and
     * read only within that call.
     */
    private int currentLayout;
    final JourneyPlanViewer viewer;

    public JourneyPlanAdapter(JourneyPlanViewer viewer, Context context, List<Trip> objects) {
        // journey_plans_item_1 is given to ArrayAdapter only as its default resource; getView
        // picks and inflates its own layout for each row.
        super(context, R.layout.journey_plans_item_1, objects);
        this.viewer = viewer;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(final int position, View view, final ViewGroup parent) {
        // Rows are read from viewer.itineraries rather than getItem, so that list must hold the
        // entries the adapter counts.
        Trip trip = (Trip) viewer.itineraries.get(position);

        if (trip == null) {
            currentLayout = R.layout.journey_plans_item_later;
        } else {
            // The one-line layout is used only when preferOneLine is on and mostChanges is 0 or
            // less.
            if (viewer.preferOneLine && viewer.mostChanges <= 0) {
                currentLayout = R.layout.journey_plans_item_1;
            } else {
                currentLayout = R.layout.journey_plans_item;
            }
        }

        // A recycled view is reused only when its id equals the chosen layout's resource id; in
        // any other case a fresh row is inflated.
        if (view == null || view.getId() != currentLayout) {
            view = inflater.inflate(currentLayout, parent, false);
        }

        if (trip != null) {
            if (currentLayout == R.layout.journey_plans_item) {
                TextView textView = (TextView) view.findViewById(R.id.startTime);
                TextView endTimeView = (TextView) view.findViewById(R.id.endTime);
                // A trip whose only leg has means 97 or above has no times to show. The fields
                // are made invisible rather than gone, so the row keeps its height.
                if (trip.legs.size() == 1 && ((Leg) trip.legs.get(0)).means >= 97) {
                    textView.setText(R.string.text_zero_time);
                    textView.setVisibility(View.INVISIBLE);
                    endTimeView.setText(R.string.text_zero_time);
                    endTimeView.setVisibility(View.INVISIBLE);
                } else {
                    // Minutes from nowTime to the trip start, truncated toward zero by integer
                    // division: 150 seconds ahead gives 2, and 30 seconds past gives 0.
                    int delta = Long.valueOf((trip.startTime.toMillis(false) - viewer.nowTime.toMillis(false)) / (60 * 1000)).intValue();
                    textView.setVisibility(View.VISIBLE);
                    endTimeView.setVisibility(View.VISIBLE);
                    try {
                        // delta is in minutes, so the countdown covers anything under 60 hours
                        // ahead and every past start. For example, 75 minutes ahead prints -01:15
                        // and 5 minutes past prints +00:05.
                        if (viewer.preferCountdown && delta < 3600) {
                            int minutes = delta < 0 ? -delta : delta;
                            textView.setText(String.format("%s%02d:%02d",
                                    delta < 0 ? "+" : "-", Integer.valueOf(minutes/60), Integer.valueOf(minutes%60)));
                        } else {
                            textView.setText(trip.startTime.format("%H:%M"));
                        }
                        endTimeView.setText(trip.endTime.format("%H:%M"));
                    } catch (Exception e) {
                        textView.setText(R.string.text_null_time);
                        endTimeView.setText(R.string.text_null_time);
                    }
                    // The start turns red when it is at most 1 minute away or already past.
                    if (delta <= 1) {
                        textView.setTextColor(viewer.getResources().getColor(R.color.red));
                    } else {
                        textView.setTextColor(viewer.getResources().getColor(R.color.black));
                    }
                    // The same minute count is taken for the arrival, which colours the end time
                    // by the same rule.
                    delta = Long.valueOf((trip.endTime.toMillis(false) - viewer.nowTime.toMillis(false)) / (60 * 1000)).intValue();
                    if (delta <= 1) {
                        endTimeView.setTextColor(viewer.getResources().getColor(R.color.red));
                    } else {
                        endTimeView.setTextColor(viewer.getResources().getColor(R.color.black));
                    }
                }

                textView = (TextView) view.findViewById(R.id.duration);
                // If setting the duration throws, the null-time text is shown instead.
                try {
                    textView.setText(trip.duration);
                } catch (Exception e) {
                    textView.setText(R.string.text_null_time);
                }

                LinearLayout summary = (LinearLayout) view.findViewById(R.id.summary);
                // Recycled rows still hold the previous trip's link views, so they are cleared
                // before one view is added per leg.
                summary.removeAllViews();

                ImageView icon;
                for (Leg leg : (List<Leg>) trip.legs) {
                    View linkView = inflater.inflate(R.layout.journey_plans_item_link, summary, false);
                    icon = (ImageView) linkView.findViewById(R.id.linkIcon);
                    // Legs with means below 97 pick their icon by mode, others by
                    // means. modeCodes must map every such value.
                    icon.setImageResource(JourneyPlanViewer.modeIcons[
                            JourneyPlanViewer.modeCodes.get(leg.means < 97 ? leg.mode : leg.means)
                                       ]);
                    textView = (TextView) linkView.findViewById(R.id.linkLine);
                    // Legs below 97 show their line code. mode 2 also gets line colours when
                    // lineBackgroundColors has the code, and other mode values leave the label as
                    // inflated. Legs at 97 or above show their minutes.
                    if (leg.means < 97) {
                        switch (leg.mode) {
                            case 2:
                                Integer integ = (Integer) LineStyles.lineBackgroundColors.get(leg.code);
                                if (integ != null) {
                                    textView.setBackgroundResource((Integer) LineStyles.lineBackgroundColors.get(leg.code));
                                    // lineForegroundColors must contain every code found in
                                    // lineBackgroundColors, or unboxing its null throws.
                                    textView.setTextColor(viewer.getResources().getColor(((Integer) LineStyles.lineForegroundColors.get(leg.code)).intValue()));
                                }
                                textView.setText(leg.code);
                                break;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                textView.setText(leg.code);
                                break;
                        }
                    } else {
                        textView.setText(String.valueOf(leg.minutes));
                    }
                    summary.addView(linkView);
                }
            } else {
                // The compact layout shows a single leg: the first, or the second when the first
                // has means 97 or above.
                Leg leg = (Leg) trip.legs.get(0);
                TextView startText = (TextView) view.findViewById(R.id.startText);
                TextView endText = (TextView) view.findViewById(R.id.endText);
                ImageView motImage = (ImageView) view.findViewById(R.id.motImage);
                TextView lineAbbr = (TextView) view.findViewById(R.id.lineAbbr);

                if (trip.legs.size() == 1 && leg.means >= 97) {
                    startText.setText(R.string.text_zero_time);
                    startText.setVisibility(View.INVISIBLE);
                    endText.setText(R.string.text_zero_time);
                    endText.setVisibility(View.INVISIBLE);
                } else {
                    // Now is read once for the start texts; the arrival check below reads nowTime
                    // again.
                    long nowMillis = viewer.nowTime.toMillis(false);
                    // Reaching this branch with the first leg at 97 or above means the trip has
                    // more than one leg, so index 1 exists.
                    leg = (Leg) trip.legs.get(leg.means >= 97 ? 1 : 0);
                    int delta = Long.valueOf((trip.startTime.toMillis(false) - nowMillis) / (60 * 1000)).intValue();
                    startText.setVisibility(View.VISIBLE);
                    endText.setVisibility(View.VISIBLE);
                    try {
                        String departure;
                        // The countdown test uses the trip's start, but the text counts to the
                        // chosen leg's own start. A trip 30 minutes out whose shown leg leaves in
                        // 40 minutes prints -00:40.
                        if (viewer.preferCountdown && delta < 3600) {
                            int legDelta = Long.valueOf((leg.startTime.toMillis(false) - nowMillis) / (60 * 1000)).intValue();
                            int minutes = legDelta < 0 ? -legDelta : legDelta;
                            departure = String.format("%s%02d:%02d", legDelta < 0 ? "+" : "-", Integer.valueOf(minutes/60), Integer.valueOf(minutes%60));
                        } else {
                            departure = leg.startTime.format("%H:%M");
                        }
                        startText.setText(String.format(viewer.getResources().getString(R.string.text_dep_from), departure, leg.origin.name));
                        endText.setText(String.format(viewer.getResources().getString(R.string.text_arr_at), leg.endTime.format("%H:%M"), leg.destination.name));
                    } catch (Exception e) {
                        startText.setText(R.string.text_null_time);
                        endText.setText(R.string.text_null_time);
                    }
                    // The colour follows the trip start, not the shown leg's start.
                    if (delta <= 1) {
                        startText.setTextColor(viewer.getResources().getColor(R.color.red));
                    } else {
                        startText.setTextColor(viewer.getResources().getColor(R.color.black));
                    }
                    delta = Long.valueOf((trip.endTime.toMillis(false) - viewer.nowTime.toMillis(false)) / (60 * 1000)).intValue();
                    if (delta <= 1) {
                        endText.setTextColor(viewer.getResources().getColor(R.color.red));
                    } else {
                        endText.setTextColor(viewer.getResources().getColor(R.color.black));
                    }

                    // The icon is looked up the same way as in the detailed layout, for the chosen
                    // leg.
                    motImage.setImageResource(JourneyPlanViewer.modeIcons[
                            JourneyPlanViewer.modeCodes.get(leg.means < 97 ? leg.mode : leg.means)
                                       ]);

                    if (leg.means < 97) {
                        switch (leg.mode) {
                            case 2:
                                Integer integ = (Integer) LineStyles.lineBackgroundColors.get(leg.code);
                                if (integ != null) {
                                    lineAbbr.setBackgroundResource((Integer) LineStyles.lineBackgroundColors.get(leg.code));
                                    lineAbbr.setTextColor(viewer.getResources().getColor((Integer) LineStyles.lineForegroundColors.get(leg.code)));
                                }
                            // Mode 2 has no break and falls through, so after its colours it also
                            // sets the line code, like modes 4 to 7.
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                lineAbbr.setText(leg.code);
                                break;
                        }
                    } else {
                        // Legs at 97 or above show their minutes instead of a line code.
                        lineAbbr.setText(String.valueOf(leg.minutes));
                    }
                }
            }

            // The current itinerary's row is highlighted, and its selection is posted to the list
            // so it runs after this view is returned.
            if (trip.id == viewer.itineraryId) {
                parent.post(new SelectPositionRunnable(this, parent, position));
                view.setBackgroundColor(Color.CYAN);
                // When the trip has the bit for alarmChoice set, that bit is cleared and saved in
                // the background. For example, alarmChoice 2 gives mask 4, so alarms 6 becomes 2.
                long alarm = 1L << viewer.alarmChoice;
                if ((trip.alarms & alarm) > 0) {
                    trip.alarms = ~alarm & trip.alarms;
                    new AlarmSaveTask(this, trip).execute();
                }
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            View alarmIndicator = view.findViewById(R.id.alarmIndicator);
            // The indicator is checked after any clearing above, so it shows only while some alarm
            // bit is still set.
            if (trip.alarms > 0) {
                alarmIndicator.setVisibility(View.VISIBLE);
            } else {
                alarmIndicator.setVisibility(View.GONE);
            }
        }
        view.invalidate();
        return view;
    }
}
