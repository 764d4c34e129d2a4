/*
 * Translate animation lasting 500 ms that moves a view from its place up by 150 pixels, the
 * reverse of the slide-in.
 */
package eu.obsalin.transportlocator;

import android.view.animation.TranslateAnimation;

final class SlideOutAnimation extends TranslateAnimation {
	final TransportLocator activity;
	
	SlideOutAnimation(final TransportLocator activity) {
		super(0, 0, 0, -150);
		this.activity = activity;
		
		this.setDuration(500);
	}
}
