/*
 * Animation listener that only acts in onAnimationEnd: it resets the panel's top margin and then
 * redraws the map container.
 */
package eu.obsalin.transportlocator;

import android.view.animation.Animation;

/**
 * Finishes a slide-in of the journey panel by turning the temporary translation into a real layout
 * position.
 */
final class JourneyPanelOpenedListener implements android.view.animation.Animation.AnimationListener {
    JourneyPanelOpenedListener(TransportLocator transportlocator) {
        super();
        locator = transportlocator;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // The animation is cleared before the margin is reset so that only the layout decides
        // where the panel sits.
        locator.journeyPanel.clearAnimation();
        android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams)locator.journeyPanel.getLayoutParams();
        layoutparams.topMargin = 0;
        // Setting the params back makes the zero margin apply, since changing the object alone
        // does not request a new layout.
        locator.journeyPanel.setLayoutParams(layoutparams);
        // Redraws the map so it picks up the panel's new position.
        locator.mapContainer.invalidate();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    final TransportLocator locator;
}
