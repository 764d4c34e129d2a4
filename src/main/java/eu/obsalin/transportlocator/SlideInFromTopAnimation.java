/*
 * A 200 ms translation that moves a view from 150 pixels above its place down into it, vertically
 * only.
 */
package eu.obsalin.transportlocator;

import android.view.animation.TranslateAnimation;

final class SlideInFromTopAnimation extends TranslateAnimation {
    final JourneyPlanViewer viewer;

    SlideInFromTopAnimation(JourneyPlanViewer viewer) {
        super(0.0F, 0.0F, -150.0F, 0.0F);
        this.viewer = viewer;
        setDuration(200);
    }
}
