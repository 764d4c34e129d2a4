/*
 * When an animation ends, clears the spec container's animation, sets its top margin back to 0,
 * and invalidates the list container so it redraws.
 */
package eu.obsalin.transportlocator;

import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

final class ContainerResetAnimationListener implements Animation.AnimationListener {
    final JourneyPlanViewer viewer;
    final FrameLayout container;

    ContainerResetAnimationListener(JourneyPlanViewer viewer) {
        this.viewer = viewer;
        // The container is looked up once, at construction, so the viewer's layout must already
        // contain listViewContainer.
        container = (FrameLayout) viewer.findViewById(R.id.listViewContainer);
    }

    @Override
    public final void onAnimationStart(Animation animation) {}

    @Override
    public final void onAnimationRepeat(Animation animation) {}

    @Override
    public final void onAnimationEnd(Animation animation) {
        viewer.specContainer.clearAnimation();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewer.specContainer.getLayoutParams();
        // The animation's offset is gone after clearing, so a zero margin leaves the container at
        // its normal place.
        params.topMargin = 0;
        viewer.specContainer.setLayoutParams(params);
        container.invalidate();
    }
}
