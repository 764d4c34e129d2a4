/*
 * Limits how long an alarm sound may play: the static JourneyPlanViewer.alarmPlayer is checked on
 * every tick, and stopAlarm is called when the full duration runs out.
 */
package eu.obsalin.transportlocator;

import android.os.CountDownTimer;

/**
 * Ticks every 5 seconds. It stops early once no alarm sound is current, and calls stopAlarm when
 * it runs out.
 */
final class AlarmSoundTimer extends CountDownTimer {
    final JourneyPlanViewer viewer;

    AlarmSoundTimer(JourneyPlanViewer viewer, long durationMillis) {
        super(durationMillis, 5000);
        this.viewer = viewer;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // After cancel no further ticks come and onFinish is not called, so stopAlarm only runs
        // when the sound outlasts the whole duration.
        if (JourneyPlanViewer.alarmPlayer == null)
            cancel();
    }

    @Override
    public final void onFinish() {
        JourneyPlanViewer viewer = this.viewer;
        JourneyPlanViewer.stopAlarm();
    }
}
