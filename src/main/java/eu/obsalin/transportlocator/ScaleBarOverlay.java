/*
 * Map overlay that draws a distance scale: a horizontal bar labelled with the ground distance it
 * spans and, optionally, a vertical bar with a rotated label. draw measures ground distance across
 * a screen span about one inch long with the projection and distanceMeters, optionally shortens
 * bars to a round distance with roundToNiceDistance, and labels them with formatDistance. The
 * path, texts and label positions are cached in fields and rebuilt only when the map scale or the
 * whole-degree latitude of the screen center changes; every call still draws them.
 */
package eu.obsalin.transportlocator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

final public class ScaleBarOverlay extends Overlay {
	/**
	 * Offset of the bar's corner from the canvas origin; offsetY is also the screen row along
	 * which horizontal distance is measured.
	 */
	int offsetX = 10;
	int offsetY = 10;
	int minZoom = 0;
	
	private final Context context;
	DistanceUnit units = DistanceUnit.metric;
	/**
	 * showPrimary controls the horizontal bar, showSecondary the vertical one; with both, they
	 * share the top-left corner.
	 */
	boolean showPrimary = true;
	boolean showSecondary = false;
	
	protected final Path path = new Path();
	/**
	 * Static scratch rectangle for measuring label text, shared by every instance.
	 */
	private static final Rect textBounds = new Rect();
	
	protected final Rect primaryBounds = new Rect();
    protected final Rect secondaryBounds = new Rect();
	
	protected String primaryText = null;
	protected String secondaryText = null;
	
	protected float primaryTextX = 0;
	protected float primaryTextY = 0;
	
	protected float secondaryTextX = 0;
	protected float secondaryTextY = 0;
	
	/**
	 * Cache keys for draw; -1 marks no cached scale so the first draw recomputes. lastLatitude
	 * holds microdegrees, compared at whole-degree precision.
	 */
	private float lastScale = -1f;
	private float lastLatitude = 0f;
	
	/**
	 * Applied after truncating dpi / 2.54, so bar lengths come out near one inch in pixels.
	 */
	private float centimetersPerInch;
	
	public int screenWidth;
	public int screenHeight;
    public float xDpi;
    public float yDpi;
    
    private boolean centered = false;
	
	private Paint linePaint;
	private Paint backgroundPaint;
	private Paint textPaint;
	
	private boolean unitConversion = false;
	
	public ScaleBarOverlay(final Context context) {
		this.context = context;
		
		// Stroke width and text size are multiplied by density, so 2 and 10 are
		// density-independent sizes.
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Style.STROKE);
		linePaint.setAlpha(255);
		linePaint.setStrokeWidth(2 * dm.density);
		
		backgroundPaint = null;
		
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Style.FILL);
		textPaint.setAlpha(255);
		textPaint.setTextSize(10 * dm.density);
		
		xDpi = dm.xdpi;
		yDpi = dm.ydpi;
		
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		// The manufacturer is read by reflection; any failure leaves null, which matches neither
		// device check below.
		String sManufacturer = null;
		
		try {
			sManufacturer = (String) Build.class.getField("MANUFACTURER").get(null);
		}
		catch(Exception ex)	{
			// Do nothing, result set to null
		}
		
		// For two device models the reported dpi is replaced: one divides pixel counts by fixed
		// constants, swapped when the display reports a non-zero orientation; the other uses 264.
		if ("motorola".equals(sManufacturer) && "DROIDX".equals(Build.MODEL)) {
			final WindowManager windowManager = (WindowManager) this.context.getSystemService(Activity.WINDOW_SERVICE);
			if (windowManager.getDefaultDisplay().getOrientation() > 0) {
				xDpi = (float) ((double) screenWidth / 3.75);
		    	yDpi = (float) ((double) screenHeight / 2.1);
			}
			else {
				xDpi = (float) ((double) screenWidth / 2.1);
		    	yDpi = (float) ((double) screenHeight / 3.75);
			}
		}
		else if ("motorola".equals(sManufacturer) && "Droid".equals(Build.MODEL)) {
			xDpi = 264;
	    	yDpi = 264;
	    }
		
		centimetersPerInch = 2.54f;
	}
	
	public final void useLargeLayout() {
		offsetX = 20;
		offsetY = 70;
	}
	
	public final void useLargeText() {
		// Size is in raw pixels, unlike the density-scaled default; cached label positions keep
		// the old size until the next recomputation.
		textPaint.setTextSize(24);
	}
	
	public final void enableUnitConversion() {
		unitConversion = true;
		// Resetting lastScale forces the next draw to rebuild the bars at rounded lengths.
		lastScale = -1f;
	}
	
	@Override
	public final void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// Draws only on the non-shadow pass, when the scale bar is shown and zoom is at least
		// minZoom. mapView must be a ScrollCatcherMapView or the cast throws.
		if (shadow || !((ScrollCatcherMapView) mapView).isScaleBarVisible() || mapView.getZoomLevel() < minZoom) {
			return;
		}
		
		final Projection projection = mapView.getProjection();
		
		if (projection == null) {
			return;
		}
		
		final GeoPoint center = projection.fromPixels(screenWidth / 2, screenHeight / 2);
		// Pixels for 10 km at the equator; it changes with zoom, so it is the zoom half of the
		// cache key, the center latitude being the other.
		final float scale = projection.metersToEquatorPixels(10000);
		
		if (scale != lastScale || (int)(center.getLatitudeE6() / 1e6) != (int)(lastLatitude / 1e6)) {
			lastScale = scale;
			lastLatitude = center.getLatitudeE6();
			
			// bar length in pixels
			final int cmSizeX = (int)((int)(xDpi / 2.54) * centimetersPerInch);
			final int cmSizeY = (int)((int)(yDpi / 2.54) * centimetersPerInch);
			
			// screen center
			final int halfScreenX = (int)((double) screenWidth / 2.0);
			final int halfScreenY = (int)((double) screenHeight / 2.0);
			
			// get distance in meters
			final int actualMetersX = distanceMeters(projection.fromPixels(halfScreenX - cmSizeX / 2, offsetY), projection.fromPixels(halfScreenX + cmSizeX / 2, offsetY));
			
			double fakeMetersX = actualMetersX;
			if (unitConversion) {
				fakeMetersX = roundToNiceDistance(fakeMetersX);
			}
			
			// Shrinks the bar to the rounded distance: 157 pixels spanning 1234 m, rounded to 1000
			// m, gives 157 * 1000 / 1234 = 127 pixels. Without conversion the ratio is 1.
			final int primaryLength = (int)(cmSizeX * fakeMetersX / (double) actualMetersX);
			
			// get distance in meters
			final int actualMetersY = distanceMeters(projection.fromPixels(halfScreenX, halfScreenY - cmSizeY / 2), projection.fromPixels(halfScreenX, halfScreenY + cmSizeY / 2));
			
			double fakeMetersY = actualMetersY;
			if (unitConversion) {
				fakeMetersY = roundToNiceDistance(fakeMetersY);
			}
			
			final int secondaryLength = (int)(cmSizeY * fakeMetersY / (double) actualMetersY);
			
			// Labels are measured only for height; a fifth of it is padding, and each tick is the
			// text height plus twice that padding.
			final String testStringX = formatDistance((int) fakeMetersX);
			
			final Rect testRectX = new Rect();
			
			textPaint.getTextBounds(testStringX, 0, testStringX.length(), testRectX);
			final int primaryPadding = (int)(testRectX.height() / 5.0);
			
			final String testStringY = formatDistance((int) fakeMetersY);
			
			final Rect testRectY = new Rect();
			
			textPaint.getTextBounds(testStringY, 0, testStringY.length(), testRectY);
			final int secondaryPadding = (int)(testRectY.height() / 5.0);
			
			path.rewind();
			
			if (showPrimary) {
				// Right tick up, top line left to the corner, then a left tick down only when no
				// vertical bar will continue from the corner.
				path.moveTo(primaryLength, testRectX.height() + primaryPadding * 2);
	            path.lineTo(primaryLength, 0);
	            path.lineTo(0, 0);
	            
	            if (!showSecondary) {
	            	path.lineTo(0, testRectX.height() + primaryPadding * 2);
	            }
				
				primaryBounds.set(0, 0, primaryLength, primaryPadding * 2 + testRectX.height());
			}
			
            if (showSecondary) {
            	if (!showPrimary) {
            		// Without a horizontal bar the path needs its own start and top tick; with
            		// one, it is already at the corner and continues straight down.
            		path.moveTo(testRectY.height() + secondaryPadding * 2, 0);
            		path.lineTo(0, 0);
            	}
            
            	path.lineTo(0, secondaryLength);
            	path.lineTo(testRectY.height() + secondaryPadding * 2, secondaryLength);
            	
            	secondaryBounds.set(0, 0, testRectY.height() + secondaryPadding * 2, secondaryLength);
            }
            
			if (showPrimary) {
	    		// bar length in pixels
				final int actualCmSizeX = (int)((int)(xDpi / 2.54) * centimetersPerInch);
				
				final int actualPrimaryMeters = distanceMeters(projection.fromPixels(halfScreenX - actualCmSizeX / 2, offsetY), projection.fromPixels(halfScreenX + actualCmSizeX / 2, offsetY));
				
				double primaryMeters = actualPrimaryMeters;
				if (unitConversion) {
					primaryMeters = roundToNiceDistance(primaryMeters);
				}
				
				// scale label
	    		final int pLength = (int)(cmSizeX * primaryMeters / (double) actualPrimaryMeters);
		    	primaryText = formatDistance(primaryMeters);
		    	
		    	textPaint.getTextBounds(primaryText, 0, primaryText.length(), textBounds);
		    	
		    	final int padding = (int)(textBounds.height() / 5.0);
		    	
		    	// Centres the label over the bar, with its baseline one padding below the text
		    	// height.
		    	primaryTextX = pLength / 2 - textBounds.width() / 2;
		    	primaryTextY = padding + textBounds.height();
	    	}
			
			if (showSecondary) {
				// bar length in pixels
				final int actualCmSizeY = (int)((int)(yDpi / 2.54) * centimetersPerInch);
				
				final int actualSecondaryMeters = distanceMeters(projection.fromPixels(halfScreenX, halfScreenY - actualCmSizeY / 2), projection.fromPixels(halfScreenX, halfScreenY + actualCmSizeY / 2));
				
				double secondaryMeters = actualSecondaryMeters;
				if (unitConversion) {
					secondaryMeters = roundToNiceDistance(secondaryMeters);
				}
				
				// scale label
	    		final int sLength = (int)(cmSizeY * secondaryMeters / (double) actualSecondaryMeters);
		    	secondaryText = formatDistance(secondaryMeters);
		    	
		    	textPaint.getTextBounds(secondaryText, 0, secondaryText.length(), textBounds);
		    	
		    	final int padding = (int)(textBounds.height() / 5.0);
		    	
		    	secondaryTextX = padding + textBounds.height();
		    	// Anchor beside the middle of the vertical bar; draw rotates the canvas -90
		    	// degrees about this point so the text runs upward along the bar.
		    	secondaryTextY = sLength / 2 + textBounds.width() / 2;
			}
    	}
		
		int startX = offsetX;
		int startY = offsetY;
		
		// When centered, the origin shifts left by half the horizontal bar's width and up by half
		// the vertical bar's height.
		final int centeredX = -primaryBounds.width() / 2;
		final int centeredY = -secondaryBounds.height() / 2;
		
		if (centered && showPrimary) {
			startX += centeredX;
		}
		
		if (centered && showSecondary) {
			startY += centeredY;
		}
		
		canvas.save();
		canvas.translate(startX, startY);
		
		if (showPrimary && backgroundPaint != null) {
			canvas.drawRect(primaryBounds, backgroundPaint);
		}
		if (showSecondary && backgroundPaint != null) {
			// The vertical background starts below the horizontal one so the corner is not painted
			// twice.
			final int offset = showPrimary ? primaryBounds.height() : 0;
        	
        	canvas.drawRect(secondaryBounds.left, secondaryBounds.top + offset,
            		secondaryBounds.right, secondaryBounds.bottom, backgroundPaint);
        }
		canvas.drawPath(path, linePaint);
		
		if (showPrimary) {
			canvas.drawText(primaryText, primaryTextX, primaryTextY, textPaint);
		}
		if (showSecondary) {
			// Restore and save again so the rotation starts from a fresh state at the bar's corner;
			// the final restore balances this save.
			canvas.restore();
			canvas.save();
			canvas.translate(startX, startY);
			
			canvas.rotate(-90, secondaryTextX, secondaryTextY);
			
			canvas.drawText(secondaryText, secondaryTextX, secondaryTextY, textPaint);
		}
		
		canvas.restore();
	}
	
	/**
	 * Great-circle distance by the spherical law of cosines on a sphere of radius 6378137 m;
	 * 0.017453292 converts degrees to radians. For identical points rounding can push the cosine
	 * just past 1, where acos gives NaN and the int cast yields 0.
	 */
	private static int distanceMeters(final GeoPoint p1, final GeoPoint p2) {
		final double lat1 = 0.017453292f * p1.getLatitudeE6() / 1E6;
		final double long1 = 0.017453292f * p1.getLongitudeE6() / 1E6;
		final double lat2 = 0.017453292f * p2.getLatitudeE6() / 1E6;
		final double long2 = 0.017453292f * p2.getLongitudeE6() / 1E6;
		
		final double r = 6378137d;
		final double meters = r * Math.acos((Math.cos(lat1) * Math.cos(long1) * Math.cos(lat2) * Math.cos(long2)) +
		  (Math.cos(lat1) * Math.sin(long1) * Math.cos(lat2) * Math.sin(long2)) + (Math.sin(lat1) *
		  Math.sin(lat2)));
		
		return (int)(meters);
	}
	
	/**
	 * Rounds down to 1, 2 or 5 times a power of ten in the display unit and returns meters. Metric
	 * 1234 m is 1.234 with 3 digits, snaps to 1, giving 1000; 3700 snaps to 2, giving 2000. Zero
	 * skips both loops and returns 1.
	 */
	private double roundToNiceDistance(double metric_v) {
		boolean isImperial = false;
		
		long digits = 0;
		
		// Spans of at least 0.2 mile (321.8688 m) are rounded in miles, shorter ones in feet;
		// nautical uses 0.2 nautical mile (370.4 m) the same way.
		if (units == DistanceUnit.imperial) {
			if (metric_v >= 321.8688) {
				metric_v /= 1609.344;	
			} else {
				metric_v *= 3.2808399; 
				isImperial = true;
			}
		} else if (units == DistanceUnit.nautical) {
			if (metric_v >= 370.4) {
				metric_v /= 1852.0;
			} else {
				metric_v *= 3.2808399; 
				isImperial = true;
			}
		}
		
		// Normalises into [1, 10), counting the power of ten in digits, which goes negative below
		// 1.
		while (metric_v >= 10) {
			metric_v /= 10;
			digits++;
		}
		
		while (metric_v < 1 && metric_v > 0) {
			metric_v *= 10;
			digits--;
		}
		
		if (metric_v < 2) { 
			metric_v = 1;
		} else if (metric_v < 5) { 
			metric_v = 2;
		} else {
			metric_v = 5;
		} 
		
		// Converts the snapped digit back to meters before restoring the power of ten. Imperial
		// 500 m: 0.3107 mi becomes 3.107 with digits -1, snaps to 2, then 2 * 1609.344 * 0.1 =
		// 321.87 m.
		if (isImperial) {
			metric_v /= 3.2808399;
			
		} else {
			if (units == DistanceUnit.imperial) {
				metric_v *= 1609.344;
			} else if (units == DistanceUnit.nautical) {
				metric_v *= 1852;
			}
		}
		
		metric_v *= Math.pow(10, digits);
		
		return metric_v;
	}
	
	/**
	 * Whole units from 5 miles, 5 nautical miles or 5 km; one truncated decimal down to 0.2 mile,
	 * 0.2 nautical mile or 1 km; feet or meters below. Metric 1234 m gives (int) 12.34 / 10.0 =
	 * 1.2 km.
	 */
	private String formatDistance(double meters) {
		switch (units) {
		case imperial:
			if (meters >= 8046.72) {
				return context.getString(R.string.format_distance_miles, (float) (int) (meters / 1609.344));
			}
			
			if (meters >= 321.8688) {
				return context.getString(R.string.format_distance_miles, ((int) (meters / 160.9344)) / 10.0);
			}
			
			return context.getString(R.string.format_distance_feet, (float) (int) (meters * 3.2808399));
			
		case nautical:
			if (meters >= 9260) {
				return context.getString(R.string.format_distance_nautical_miles, (float) (int) (meters / 1852.0));
			}
			
			if (meters >= 370.4) {
				return context.getString(R.string.format_distance_nautical_miles, (float) (((int) (meters / 185.2)) / 10.0));
			}
			
			return context.getString(R.string.format_distance_feet, (float) (int) (meters * 3.2808399));
			
		default:
			if (meters >= 5000) {
				return context.getString(R.string.format_distance_kilometers, (float) ((int) meters / 1000));
			}
			
			if (meters >= 1000) {
				return context.getString(R.string.format_distance_kmdp, (float) (((int) (meters / 100.0)) / 10.0));
			}
			
			return context.getString(R.string.format_distance_meters, (float) meters);
		}
	}
}
