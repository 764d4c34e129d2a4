/*
 * A 200 ms translation that moves a view down by toY pixels from its place, with no horizontal
 * movement.
 */
package eu.obsalin.transportlocator;

import android.view.animation.TranslateAnimation;

final class SlideDownAnimation extends TranslateAnimation {
    final JourneyPlanViewer viewer;

    SlideDownAnimation(JourneyPlanViewer viewer, float toY) {
        super(0.0F, 0.0F, 0.0F, toY);
        this.viewer = viewer;
        setDuration(200);
    }
}
