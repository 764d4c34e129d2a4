/*
 * Translate animation lasting 500 ms that moves a view down from 150 pixels above into its place.
 */
package eu.obsalin.transportlocator;

import android.view.animation.TranslateAnimation;

final class SlideInAnimation extends TranslateAnimation {
	final TransportLocator activity;
	
	SlideInAnimation(final TransportLocator activity) {
		super(0, 0, -150, 0);
		this.activity = activity;
		
		this.setDuration(500);
	}
}
