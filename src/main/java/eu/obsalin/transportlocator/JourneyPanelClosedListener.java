/*
 * Animation listener that acts only when the journey panel's slide-out ends. It hides the inner
 * panel, resets the panel's top margin, and re-anchors the map container under journeySpec with a
 * negative top margin.
 */
package eu.obsalin.transportlocator;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * Finishes a slide-out: collapses the journey panel and lets the map take its place.
 */
final class JourneyPanelClosedListener implements android.view.animation.Animation.AnimationListener {
    JourneyPanelClosedListener(TransportLocator transportlocator) {
        super();
        locator = transportlocator;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Clearing the animation first drops the slide's transformation, so the panel is drawn
        // where its layout params put it.
        locator.journeyPanel.clearAnimation();
        // GONE (8) means the inner panel takes no layout space.
        locator.journeyPanelInner.setVisibility(View.GONE);
        android.widget.RelativeLayout.LayoutParams layoutparams = (android.widget.RelativeLayout.LayoutParams)locator.journeyPanel.getLayoutParams();
        // Whatever margin the panel had is reset to zero before the params are applied.
        layoutparams.topMargin = 0;
        // The params must be set back for the changed margin to take effect in the next layout.
        locator.journeyPanel.setLayoutParams(layoutparams);
        // Attach the map below the journey spec instead of the parent top
        android.widget.RelativeLayout.LayoutParams layoutparams1 = (android.widget.RelativeLayout.LayoutParams)locator.mapContainer.getLayoutParams();
        // The negative margin pulls the map 26 px up, overlapping the journey spec.
        layoutparams1.topMargin = 0 - 26;
        // ALIGN_PARENT_TOP (10) is cleared so that BELOW (3) alone positions the map.
        layoutparams1.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        layoutparams1.addRule(RelativeLayout.BELOW, R.id.journeySpec);
        // Applying the params requests a layout with both the new margin and the changed rules.
        locator.mapContainer.setLayoutParams(layoutparams1);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    final TransportLocator locator;
}
