// Stand-in for AdView of the legacy AdMob SDK (com.google.ads), written for this app.
package com.google.ads;

import android.app.Activity;
import android.view.View;

/** An empty view of no size: no ad is ever loaded or shown. */
public final class AdView extends View {
	/**
	 * The size and the ad unit id are ignored, while the SDK's AdView uses them for the ad it
	 * requests.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}
}
