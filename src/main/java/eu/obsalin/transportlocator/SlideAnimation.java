/*
 * A purely vertical slide from the view's place by f pixels (downward when positive), always
 * lasting 500 milliseconds.
 */
package eu.obsalin.transportlocator;

import android.view.animation.TranslateAnimation;

final class SlideAnimation extends TranslateAnimation {
    SlideAnimation(TransportLocator transportlocator, float f) {
        super(0.0F, 0.0F, 0.0F, f);
        locator = transportlocator;
        setDuration(500L);
    }

    final TransportLocator locator;
}
