/*
 * Fills the stop list of one route from a cursor and works out the arrival time shown for each
 * stop. computeTimes reads the base time from the viewer (scheduled, or estimated when allowed)
 * and finds the current stop's row. It then shifts the start so that row lines up with the base
 * time, and stores one Time per row in arrivalTimes. bindView formats those times, either as clock
 * times or relative to the current stop; rail rows also carry delay and live flags. The
 * constructor runs computeTimes once, and any code that swaps the cursor must call it again,
 * because bindView indexes arrivalTimes by cursor position.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

final class StopListAdapter extends CursorAdapter {
    final RouteViewer viewer;
    int sectionColumn;

    private final LayoutInflater inflater;
    /**
     * Holds one entry per cursor row. Entries after the first row without a usable duration stay
     * null.
     */
    private Time arrivalTimes[];
    /**
     * The current stop's row position, or 0 when the viewer has no current stop. Relative captions
     * measure from this row's time.
     */
    private int currentIndex;
    /**
     * The highest row seen with a positive Live value. Rail rows up to this one are labelled est.
     */
    private int lastLiveIndex;
    int durationColumn;
    int delayColumn;
    int liveColumn;
    Time scratchTime;
    int redColor;
    int blackColor;
    /**
     * Counts the changes of RouteSection_ID between consecutive timed rows. With more than one
     * section, the current stop's row gets the start image, and non-rail rows lose their times
     * when there is a current stop.
     */
    int sectionCount;

    public StopListAdapter(RouteViewer routeviewer, Context context, Cursor cursor) {
        super(context, cursor);
        arrivalTimes = null;
        currentIndex = 0;
        lastLiveIndex = -1;
        durationColumn = -1;
        delayColumn = -1;
        liveColumn = -1;
        sectionColumn = -1;
        scratchTime = new Time();
        viewer = routeviewer;
        redColor = viewer.getResources().getColor(R.color.red);
        blackColor = viewer.getResources().getColor(R.color.black);
        sectionCount = 0;
        inflater = LayoutInflater.from(context);
        computeTimes();
    }


    public final void computeTimes() {
        int lag;

        Time baseTime = new Time();
        String timezone = baseTime.timezone;
        try {
            // Rail always uses the scheduled time. A parse failure is ignored, and baseTime keeps
            // what it held.
            if (viewer.isRail || !viewer.useEstimate || viewer.estimatedTime == null) {
                baseTime.parse3339(viewer.scheduledTime);
            } else {
                baseTime.parse3339(viewer.estimatedTime);
            }
        } catch (Exception exception) {
        }
        baseTime.switchTimezone(timezone);
        Cursor cursor = getCursor();
        // arrivalTimes is rebuilt at the cursor's size. The column lookups below are by name and
        // return -1 for a missing column.
        arrivalTimes = new Time[cursor.getCount()];
        durationColumn = cursor.getColumnIndex("Duration");
        delayColumn = cursor.getColumnIndex("Delay");
        sectionColumn = cursor.getColumnIndex("RouteSection_ID");
        liveColumn = cursor.getColumnIndex("Live");
        int lagColumn = cursor.getColumnIndex("LagToCurr");
        currentIndex = 0;
        Time startTime = new Time();
        cursor.moveToFirst();
        // The first row's LagToCurr value is the lag that the rail search below compares against.
        lag = cursor.getInt(lagColumn);
        startTime.set(baseTime.toMillis(true) - lag * 1000);
        int offset = 0;
        if (viewer.hasCurrentStop) {
            currentIndex = -1;
            cursor.moveToPosition(-1);
            if (viewer.isRail) {
                offset = 0;
                // Rail rows hold durations from the route start, so offset becomes the current
                // stop's own duration. For example, with lag 600 a match at duration 300 is passed
                // over but remembered, and a match at 900 ends the search.
                int lastMatchIndex = currentIndex;
                // skip visits of the current stop that lie too far before the reported lag
                while (cursor.moveToNext() && (cursor.getInt(0) != viewer.currentStopId || cursor.getInt(durationColumn) < lag - 120)) {
                    currentIndex++;
                    if (cursor.getInt(0) == viewer.currentStopId) {
                        lastMatchIndex = currentIndex;
                        offset = cursor.getInt(durationColumn);
                    }
                }
                // If the cursor is still on a row, the loop stopped at a qualifying match, and
                // that row is one past the skipped rows. Otherwise the last remembered match is
                // used, with the duration already stored in offset.
                if (!cursor.isAfterLast()) {
                    offset = cursor.getInt(durationColumn);
                    currentIndex++;
                } else {
                    currentIndex = lastMatchIndex;
                }
            } else {
                offset = 0;
                // offset sums the durations of the rows before the current stop, and then the
                // current row's own duration is added. With durations 0, 60 and 120 and the
                // current stop in row 2, offset is 180, so row 1 gets base minus 120 s and row 2
                // the base time.
                for (; cursor.moveToNext() && cursor.getInt(0) != viewer.currentStopId; offset += cursor.getInt(durationColumn)) {
                    currentIndex++;
                }

                // The loop counted only the skipped rows, so one more step makes currentIndex the
                // current stop's position. When the stop is row 0, the index is 0 and nothing is
                // added to offset.
                currentIndex++;
                if (currentIndex > 0) {
                    offset += cursor.getInt(durationColumn);
                }
            }
            // The scroll is posted to the list so it runs after this pass; a current stop within
            // the first six rows is left as it is.
            if (currentIndex > 5) {
                ListView listview = (ListView) viewer.findViewById(android.R.id.list);
                listview.post(new ScrollToCurrentStop(this, listview, currentIndex));
            }

        }
        // Rows are timed from the base time minus offset, so the current stop's row lands on the
        // base time. normalize carries negative seconds over into minutes and hours.
        startTime.set(baseTime);
        startTime.second -= offset;
        startTime.normalize(true);
        int sectionId;
        // The first row gets a time only when its duration is not null. Its section id seeds the
        // change count, or -1 is used instead.
        if (cursor.moveToFirst() && !viewer.routeCursor.isNull(durationColumn)) {
            arrivalTimes[0] = new Time();
            arrivalTimes[0].set(startTime);
            sectionId = cursor.getInt(sectionColumn);
            if (cursor.getInt(liveColumn) > 0) {
                lastLiveIndex = 0;
            }
        } else {
            sectionId = -1;
        }
        Time runningTime = new Time();
        runningTime.set(startTime);
        int index = 1;
        do {
            // The loop stops at the end of the cursor or at the first row whose duration is null
            // or negative, leaving that row and all later ones without a time.
            if (!cursor.moveToNext() || viewer.routeCursor.isNull(durationColumn) || cursor.getInt(durationColumn) < 0) {
                return;
            }
            // Rail durations are each measured from startTime, not added up: durations 0, 300 and
            // 900 give +5 and +15 minutes.
            if (viewer.isRail) {
                arrivalTimes[index] = new Time();
                arrivalTimes[index].set(startTime);
                arrivalTimes[index].second = arrivalTimes[index].second + cursor.getInt(durationColumn);
                if (cursor.getInt(liveColumn) > 0) {
                    lastLiveIndex = index;
                }
            } else {
                // Others: durations accumulate in runningTime, so 60 then 120 give +1 and +3 minutes.
                runningTime.second = runningTime.second + cursor.getInt(durationColumn);
                arrivalTimes[index] = new Time();
                arrivalTimes[index].set(runningTime);
            }
            arrivalTimes[index].normalize(true);
            int section = cursor.getInt(sectionColumn);
            if (sectionId != section) {
                sectionCount = sectionCount + 1;
                sectionId = section;
            }
            index++;
        } while (true);
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView imagebg = (TextView) view.findViewById(R.id.routeStopImageBg);
        ImageView image = (ImageView) view.findViewById(R.id.routeStopImage);
        // The first row gets the start image, and so does the current stop's row once the route
        // has more than one section. Otherwise the last row gets the end image and the rest the
        // middle one.
        boolean firststop = cursor.isFirst();
        if (!firststop && (sectionCount <= 1 || cursor.getInt(0) != viewer.currentStopId)) {
            if (cursor.isLast()) {
                imagebg.setBackgroundResource(R.drawable.route_end);
            } else {
                imagebg.setBackgroundResource(R.drawable.route_mid);
            }
        } else {
            imagebg.setBackgroundResource(R.drawable.route_start);

        }
        if (cursor.getInt(0) == viewer.currentStopId) {
            image.setImageResource(R.drawable.marker_bus_curr);
        } else {
            image.setImageResource(R.drawable.marker_bus_stand);
        }
        TextView stopname = (TextView) view.findViewById(R.id.desc1);
        // Rail names longer than 13 characters lose their last 13, so a 20-character name keeps 7.
        // Shorter names are cut before " Rail Sta" when it appears after the first character.
        if (viewer.isRail) {
            String name = cursor.getString(1);
            int pos = name.length();
            if (pos > 13) {
                pos -= 13;
                stopname.setText(name.substring(0, pos));
            } else {
                pos = name.indexOf(" Rail Sta");
                if (pos > 0) {
                    stopname.setText(name.substring(0, pos));
                } else {
                    stopname.setText(name);
                }
            }
        } else {
            StringBuilder builder = new StringBuilder();
            String town = cursor.getString(2);
            String location = cursor.getString(1);
            // A location that already starts with the town is shown alone. Otherwise the town
            // comes first and the location follows after a comma. The exception is a PLT row whose
            // Atco code has the prefix below, which shows only the town.
            if (!location.startsWith(town)) {
                builder.append(town);
                String type = cursor.getString(cursor.getColumnIndex("Type"));
                String atco = cursor.getString(cursor.getColumnIndex("Atco"));

                if (!type.contentEquals("PLT") || !atco.startsWith("9400ZZLU")) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(cursor.getString(1));
                }
            } else {
                builder.append(location);
            }
            stopname.setText(builder);
        }
        TextView typeText = (TextView) view.findViewById(R.id.arrival_type);
        TextView timeText = (TextView) view.findViewById(R.id.arrivalTime);
        int stopindex = cursor.getPosition();
        // A rail row past a call without a duration has no time and shows as the others do.
        if (viewer.isRail && arrivalTimes[stopindex] != null) {

            // The delay is in seconds. At 60 or more it turns the time red and is added to the
            // shown time. Captions start with act. for a live row, est. for rows up to
            // lastLiveIndex, and exp. otherwise.
            int liveValue = cursor.getInt(liveColumn);
            boolean live = liveValue > 0;

            boolean est = stopindex <= lastLiveIndex;
            int delay = cursor.getInt(delayColumn);
            if (delay >= 60) {
                timeText.setTextColor(redColor);
            } else {
                timeText.setTextColor(blackColor);
            }
            String caption;
            if (!viewer.showRelative) {
                typeText.setText((new StringBuilder()).append("sch. ").append(arrivalTimes[stopindex].format("%H:%M")).toString());
                // Clock mode: rows before the current stop show their time, with the delay added
                // only when it reaches 60 s. For the current row, railStatus 3 shows at platform
                // and railStatus 4 shows departed with the delayed time.
                if (stopindex < currentIndex) {
                    if (delay < 60) {
                        timeText.setText((new StringBuilder()).append(live ? "act. " : (est ? "est. " : "exp. ")).append(arrivalTimes[stopindex].format("%H:%M")).toString());
                    } else {
                        scratchTime.set(arrivalTimes[stopindex]);
                        scratchTime.second += delay;
                        scratchTime.normalize(true);
                        timeText.setText((new StringBuilder()).append(live ? "act. " : (est ? "est. " : "exp. ")).append(scratchTime.format("%H:%M")).toString());
                    }
                } else if (stopindex == currentIndex && viewer.railStatus == 3) {
                    timeText.setText("at platform");
                } else if (stopindex == currentIndex && viewer.railStatus == 4) {
                    scratchTime.set(arrivalTimes[stopindex]);
                    scratchTime.second += delay;

                    scratchTime.normalize(true);
                    timeText.setText("departed " + scratchTime.format("%H:%M"));
                } else {
                    // Later rows without an estimate and with less than 60 s of delay read exp. on
                    // time; other rows show the delayed time.
                    if (!est && delay < 60) {
                        timeText.setText("exp. on time");
                        timeText.setTextColor(blackColor);
                    } else {
                        scratchTime.set(arrivalTimes[stopindex]);
                        scratchTime.second += delay;
                        scratchTime.normalize(true);
                        timeText.setText((new StringBuilder()).append(live ? "act. " : (est ? "est. " : "exp. ")).append(scratchTime.format("%H:%M")).toString());
                    }
                }
            } else if (stopindex < currentIndex) {
                // Relative mode: rows before the current stop still show clock times, without the
                // delay.
                typeText.setText((new StringBuilder()).append("sch. ").append(arrivalTimes[stopindex].format("%H:%M")).toString());
                timeText.setText((new StringBuilder()).append(live ? "act. " : (est ? "est. " : "exp. ")).append(arrivalTimes[stopindex].format("%H:%M")).toString());
            } else if (stopindex == currentIndex) {
                // The current row shows on time when the delay is under 60 s and the delayed clock
                // time otherwise, unless railStatus is 3.
                typeText.setText((new StringBuilder()).append("sch. ").append(arrivalTimes[stopindex].format("%H:%M")).toString());
                if (viewer.railStatus == 3) {
                    timeText.setText("at platform");
                } else {
                    scratchTime.set(arrivalTimes[stopindex]);
                    scratchTime.second += delay;
                    scratchTime.normalize(true);
                    caption = (new StringBuilder()).append(live ? "act. " : (est ? "est. " : "exp. ")).append(delay < 60 ? "on time" : scratchTime.format("%H:%M")).toString();
                    timeText.setText(caption);
                }
            } else {
                // Later rows show the whole minutes after the current stop's time. The delay is
                // added in whole minutes by integer division, so 10 minutes with a 150 s delay
                // gives +12 mins.
                long minutes = (arrivalTimes[stopindex].toMillis(true) - arrivalTimes[currentIndex].toMillis(true)) / 60000L;
                typeText.setText((new StringBuilder()).append("sch. ").append(String.format("%+d mins", new Object[]{
                        Long.valueOf(minutes)
                })).toString());
                if (!est && delay < 60) {
                    caption = (new StringBuilder()).append(live ? "act. " : (est ? "est. " : "exp. ")).append(String.format("%+d mins", new Object[]{
                            Long.valueOf(minutes)
                    })).toString();
                    timeText.setText(caption);
                } else {
                    minutes += delay / 60;
                    caption = (new StringBuilder()).append(live ? "act. " : (est ? "est. " : "exp. ")).append(String.format("%+d mins", new Object[]{
                            Long.valueOf(minutes)
                    })).toString();
                    timeText.setText(caption);
                }
            }
        } else if (arrivalTimes[stopindex] != null && (!viewer.hasCurrentStop || sectionCount <= 1)) {
            // Non-rail rows get a time only when one exists and either the viewer has no current
            // stop or the route has a single section. Relative mode shows the signed gap to the
            // current stop in hours and minutes, so 75 minutes later reads +1:15.
            if ((viewer.showRelative) && stopindex != currentIndex) {
                typeText.setText("DUR.");
                long minutes = Math.abs((arrivalTimes[stopindex].toMillis(true) - arrivalTimes[currentIndex].toMillis(true)) / 60000);
                String caption = (new StringBuilder()).append(stopindex >= currentIndex ? "+" : "-").append(String.format("%d", Long.valueOf(minutes / 60L))).append(":").append(String.format("%02d", Long.valueOf(minutes % 60L))).toString();
                timeText.setText(caption);
                return;
            }
            // EST. appears only when estimates are on and an estimated time exists, which matches
            // the base time computeTimes chose for non-rail routes.
            typeText.setText(viewer.useEstimate && viewer.estimatedTime != null ? "EST." : "SCHD");
            timeText.setText(arrivalTimes[stopindex].format("%H:%M"));
        } else {
            // Rows without a time, rail or not, show an empty label and dashes.
            typeText.setText("");
            timeText.setText("--:--");
        }
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup viewgroup) {
        // Rail routes and other routes use different row layouts, chosen by the viewer's isRail
        // flag.
        return inflater.inflate(viewer.isRail ? R.layout.route_stop_list_item_rail : R.layout.route_stop_list_item, viewgroup, false);
    }


}
