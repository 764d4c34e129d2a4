package eu.obsalin.transportlocator;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * Process-wide singleton, so network, url and icon are shared by every caller. Set them before
 * placeAd.
 */
public final class AdManager {
	private static final AdManager INSTANCE = new AdManager();
	
	/** Singleton object for AdManager **/
	public static AdManager getInstance() {
		return INSTANCE;
	}
	
	public Drawable icon = null;
	public String url = null;
	int network = -1;
	
	
	private AdManager(){}
	
	/**
	 * networkName must not be null, and matching is case-sensitive.
	 */
	public final void setNetwork(CharSequence networkName){
		if (networkName.equals("APP")) {
			network = 0;
		} else if (networkName.equals("TMU")) {
			network = 1;
		} else if (networkName.equals("GOOGLE")) {
			network = 2;
		} else if (networkName.equals("AMMED")) {
			network = 3;
		} else if (networkName.equals("ADWHIRL")) {
			network = 4;
		} else {
			// "NONE" and any unknown name disable ads
			network = -1;
		}
	}

	
	/** Places an ad from the selected network into the specified adsLayout container,
   * removing an existing child of the wrong kind.
   * 
   * @param activity The owning activity
   * @param adsLayout The container for the ads
   * @param location The user's location  
   *  */
	public final void placeAd(Activity activity, ViewGroup adsLayout, Location location) {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(0, 0, 0, 0);

		// Only the first child is treated as the current ad.
		View childView = null;
		if (adsLayout.getChildCount() > 0){
			// there is an existing ad as first child of adsLayout
			childView = adsLayout.getChildAt(0); 
		}
		switch (network) {
		case 0: // custom ad page loaded from url
			// An existing WebView is kept; any other child is replaced by a new one.
			if (!(childView instanceof WebView)) {
				if (childView != null)
					adsLayout.removeView(childView);
				childView = new WebView(activity);
				adsLayout.addView(childView, p);
			}
			((WebView) childView).loadUrl(url);
			break;
		case 1: // TMU: nothing to place
			
			break;

		case 2: // AdMob (GoogleAd)
		case 3:
			// An existing AdView is left as is with no new request. Any other child is replaced.
			if ( !(childView != null && childView instanceof AdView)) {
				if (childView != null) {
					adsLayout.removeView(childView);
					childView = null;
				}
				// The unit id depends on network: 2 uses adMobUnitId, otherwise adMobMedId.
				childView = new AdView(activity, AdSize.a, network == 2 ? activity.getResources()
								.getString(R.string.adMobUnitId) : activity
								.getResources().getString(R.string.adMobMedId));
				adsLayout.addView(childView, p);
				AdRequest req = new AdRequest();
				// Location is optional, and without it the request is sent without one.
				if (location != null){
					req.setLocation(location);
				}
				((AdView) childView).loadAd(req);
			}
			break;
		
		case 4: // AdWhirl
			// AdWhirl places nothing and only clears the existing child.
			if ( !(childView == null)) {
				adsLayout.removeView(childView);
			}
			break;
		
		case -1: // no network selected
		default:
			if ( !(childView == null)) {
				adsLayout.removeView(childView);
			}
			break;
		}
	}
}
