/*
 * A 200 ms translation that moves a view from its place up to 150 pixels above it, vertically
 * only.
 */
package eu.obsalin.transportlocator;

import android.view.animation.TranslateAnimation;

final class SlideOutToTopAnimation extends TranslateAnimation {
    final JourneyPlanViewer viewer;

    SlideOutToTopAnimation(JourneyPlanViewer viewer) {
        super(0.0F, 0.0F, 0.0F, -150.0F);
        this.viewer = viewer;
        setDuration(200);
    }
}
