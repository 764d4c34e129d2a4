/*
 * Fixes the layout once an animation ends. The spec container's animation is cleared and its top
 * margin is set to 0. The inner spec is hidden, and the list container is re-anchored below
 * journeySpec instead of to the parent's top.
 */
package eu.obsalin.transportlocator;

import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

final class ContainerExpandAnimationListener implements Animation.AnimationListener {
    final JourneyPlanViewer viewer;
    final FrameLayout container;

    ContainerExpandAnimationListener(JourneyPlanViewer viewer, FrameLayout container) {
        this.viewer = viewer;
        this.container = container;
    }

    @Override
    public final void onAnimationStart(Animation animation) {}

    @Override
    public final void onAnimationRepeat(Animation animation) {}

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Clearing the animation first drops its translation, so the new layout params alone
        // decide where the container is drawn.
        viewer.specContainer.clearAnimation();
        viewer.innerSpec.setVisibility(View.GONE);
        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) viewer.specContainer.getLayoutParams();
        relParams.topMargin = 0;
        viewer.specContainer.setLayoutParams(relParams);
        relParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
        // Passing 0 removes the ALIGN_PARENT_TOP rule, so only the BELOW rule places the
        // container.
        relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        relParams.addRule(RelativeLayout.BELOW, R.id.journeySpec);
        container.setLayoutParams(relParams);
    }
}
