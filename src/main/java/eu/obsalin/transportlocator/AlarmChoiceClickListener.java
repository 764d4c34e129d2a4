/*
 * Schedules and cancels trip alarms from the alarm dialog's choices when it is confirmed. Each
 * checked choice whose bit is not yet set gets a one-shot wake-up alarm that reopens
 * JourneyPlanViewer for this journey, trip and from stop. Each unchecked choice whose bit was set
 * has its alarm cancelled. The new bit set is then saved if it changed, and the row's alarm
 * indicator is updated.
 */
package eu.obsalin.transportlocator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

/**
 * Applies the alarm choice dialog. journey.alarms is used as a bit set in which bit i means
 * alarm choice i is scheduled.
 */
final class AlarmChoiceClickListener implements DialogInterface.OnClickListener {
    final JourneyPlanViewer viewer;
    /**
     * One flag per alarm choice: index i matches bit i and countdownSteps[i].
     */
    final boolean[] choices;
    final Trip journey;
    final View anchorView;

    AlarmChoiceClickListener(JourneyPlanViewer viewer, boolean[] choices, Trip journey, View anchorView) {
        this.viewer = viewer;
        this.choices = choices;
        this.journey = journey;
        this.anchorView = anchorView;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // start from the alarms already set so that unchanged ones are kept
        long alarms = journey.alarms;
        AlarmManager alarmManager = (AlarmManager) viewer.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm;
        int requestCode;

        for (int i = 0, ii = choices.length ; i < ii; i++) {
            if (choices[i] == true) {
                // Only choices not already set are scheduled, so confirming again leaves existing
                // alarms alone.
                if ((journey.alarms & (1 << i)) == 0) {
                    alarms |= (1 << i);
                    Intent intent = new Intent();
                    intent.setClass(viewer, JourneyPlanViewer.class);
                    intent.setAction("ACTION_ALARM");
                    intent.putExtra("eu.obsalin.JOURNEY_ID", viewer.journeyId);
                    intent.putExtra("eu.obsalin.ITINERARY", journey.id);
                    intent.putExtra("eu.obsalin.STOP_ID", viewer.fromStop.stopId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The alarm fires countdownSteps[i] milliseconds before the trip starts.
                    long time = journey.startTime.toMillis(true) - JourneyPlanViewer.countdownSteps[i];
                    intent.putExtra("eu.obsalin.ALARM_CHOICE", i);
                    // The choice index sits from bit 27 up, plus the trip id: choice 2 of
                    // id 5 gives 268435456 + 5 = 268435461.
                    requestCode = (i << 27) + (int) journey.id;
                    alarm = PendingIntent.getActivity(viewer, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

                    alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarm);
                }
            } else if ((journey.alarms & (1 << i)) != 0) {
                // PendingIntent matching ignores extras, so an intent with the same class, action
                // and request code is enough to find and cancel the scheduled alarm.
                alarms &= ~(1 << i);
                Intent intent = new Intent();
                intent.setClass(viewer, JourneyPlanViewer.class);
                intent.setAction("ACTION_ALARM");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The request code is built the same way as when scheduling, so it identifies the
                // same alarm.
                requestCode = (i << 27) + (int) journey.id;
                alarm = PendingIntent.getActivity(viewer, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

                alarmManager.cancel(alarm);
            }
        }
        // The database is written only when at least one bit changed.
        if (alarms != journey.alarms) {
            journey.alarms = alarms;
            StopDatabase.open(viewer);
            StopDatabase.saveAlarms(journey.id, alarms);
        }

        View alarmIndicator = anchorView.findViewById(R.id.alarmIndicator);
        // The indicator shows whenever any alarm bit remains set.
        if (alarms > 0) {
            alarmIndicator.setVisibility(View.VISIBLE);
        } else {
            alarmIndicator.setVisibility(View.GONE);
        }
    }
}
