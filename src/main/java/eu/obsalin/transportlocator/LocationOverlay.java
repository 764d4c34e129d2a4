/*
 * Map overlay that listens to every enabled location provider, keeps the best reading seen so far,
 * and draws it as a dot inside a circle sized by the reading's accuracy. startListening registers
 * for updates, seeds the position from the best last-known fix and may declare a fix at once.
 * onLocationChanged then decides whether each new reading replaces the current one, using the same
 * accuracy-and-age rules as findBestLastLocation. fixListener is told once when a good enough fix
 * arrives; fallbackListener hears of each accepted reading before that.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Iterator;
import java.util.List;

public final class LocationOverlay extends Overlay implements LocationListener {
    private static final double[] DEFAULT_COORDS = new double[]{51.507222, -0.1275};
    private Runnable fallbackListener = null;
    private Runnable fixListener = null;
    /**
     * Becomes true once a fix has been reported. setFixListener resets it so that the next good
     * fix runs the new listener.
     */
    private boolean fixed = false;
    /**
     * True when the gps provider was among those registered. Without gps, a reading under 1000 m
     * accuracy already counts as a fix.
     */
    private boolean gpsEnabled = false;
    private long lastFixTime;
    protected MapView mapView;
    private Location lastLocation;
    private GeoPoint currentPoint;
    private LocationManager locationManager;
    private Paint circlePaint;
    private Drawable dotIcon;
    private Drawable staleIcon;
    /**
     * Set by each startListening call. Readings arriving within 100 ms after it are ignored, and
     * last-known fixes stamped later than 100 ms before it are discarded.
     */
    private long requestTime;

    public LocationOverlay(final Drawable dotIcon, final Drawable staleIcon, final MapView mapView, final Context context) {
        super();
        this.dotIcon = dotIcon;
        this.staleIcon = staleIcon;
        this.mapView = mapView;
        this.locationManager = (LocationManager)context.getSystemService("location");
    }

    public final GeoPoint getCurrentPoint() {
        return this.currentPoint;
    }

    public final void stopListening() {
        this.locationManager.removeUpdates(this);
    }

    public final boolean onTouchEvent(final MotionEvent motionEvent, final MapView mapView) {
        return false;
    }

    public final boolean onTap(final GeoPoint geoPoint, final MapView mapView) {
        return false;
    }

    /**
     * Draws only on the non-shadow pass and only when a location is known. The accuracy circle is
     * drawn twice at the same radius, first as an outline and then as a fill.
     */
    public final void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (!shadow && this.lastLocation != null) {
            this.circlePaint = new Paint();
            this.circlePaint.setAntiAlias(true);
            this.circlePaint.setStrokeWidth(2.0f);
            final Projection projection = mapView.getProjection();
            final double latitude = this.lastLocation.getLatitude();
            final double longitude = this.lastLocation.getLongitude();
            final float accuracy = this.lastLocation.getAccuracy();
            final float[] array = new float[1];
            // Metres per degree of longitude at this latitude, used to turn the accuracy into a pixel radius
            Location.distanceBetween(latitude, longitude, latitude, longitude + 1.0, array);
            final float metresPerDegree = array[0];
            // Builds a point accuracy metres west of the centre; accuracy / metresPerDegree turns metres into
            // degrees of longitude. At 51.5° one degree is about 69,300 m, so 50 m gives about
            // 0.00072°. The result is scaled to microdegrees.
            final GeoPoint geoPoint = new GeoPoint((int)(latitude * 1000000.0), (int)((longitude - accuracy / metresPerDegree) * 1000000.0));
            final Point point = new Point();
            final Point edgePoint = new Point();
            projection.toPixels(geoPoint, edgePoint);
            projection.toPixels(this.currentPoint, point);
            // The pixel radius is the horizontal gap between the centre and the point accuracy
            // metres to its west; for example, a centre at x=200 and an edge at x=170 give a
            // radius of 30.
            final int radius = point.x - edgePoint.x;
            this.circlePaint.setColor(-10066177);
            this.circlePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(point.x, point.y, radius, this.circlePaint);
            this.circlePaint.setColor(409364223);
            this.circlePaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(point.x, point.y, radius, this.circlePaint);
            final int intrinsicWidth = this.dotIcon.getIntrinsicWidth();
            final int intrinsicHeight = this.dotIcon.getIntrinsicHeight();
            // A fix more than 10 seconds old uses staleIcon when one was supplied, otherwise
            // dotIcon. Both icons are sized from dotIcon's intrinsic size and centred on the
            // point.
            if (this.lastLocation.getTime() < System.currentTimeMillis() - 10000L && this.staleIcon != null) {
                this.staleIcon.setBounds(point.x - intrinsicWidth / 2, point.y - intrinsicHeight / 2, point.x + intrinsicWidth / 2, point.y + intrinsicHeight / 2);
                this.staleIcon.draw(canvas);
            }
            else {
                this.dotIcon.setBounds(point.x - intrinsicWidth / 2, point.y - intrinsicHeight / 2, point.x + intrinsicWidth / 2, point.y + intrinsicHeight / 2);
                this.dotIcon.draw(canvas);
            }
        }
    }

    public final void startListening() {
        this.requestTime = System.currentTimeMillis();
        this.gpsEnabled = false;
        final List<String> providers = this.locationManager.getProviders(true);
        // count is how many providers registered, and lastProvider the last one's name, so it is
        // non-null whenever count is 1.
        int count = 0;
        String lastProvider = null;
        for (final String provider : providers) {
            this.locationManager.requestLocationUpdates(provider, 0L, 0.0f, this);
            if (provider.equals("gps")) {
                this.gpsEnabled = true;
            }
            lastProvider = provider;
            ++count;
        }
        final Location lastKnownLocation = findBestLastLocation(this.locationManager);
        // A last-known fix stamped 100 ms before the request or later is dropped, and currentPoint
        // keeps its old value. Any older fix becomes the starting position.
        if ((this.lastLocation = lastKnownLocation) != null && lastKnownLocation.getTime() > this.requestTime - 100L) {
            this.lastLocation = null;
        }
        else if (this.lastLocation != null) {
            this.currentPoint = toGeoPoint(this.lastLocation);
            this.lastFixTime = this.lastLocation.getTime();
        }
        // Without a real provider no better fix will arrive, so report what is known now
        if ((count == 0 || (count == 1 && lastProvider.equals("passive"))) && !this.fixed) {
            // fixListener runs only if some location is known, but fixed is set either way, so the
            // listener will not run later.
            this.fixed = true;
            if (this.fixListener != null && this.lastLocation != null) {
                this.fixListener.run();
            }
        }
    }

    public final void clearLocation() {
        this.lastLocation = null;
        this.currentPoint = null;
    }

    public final Location getLastLocation() {
        return this.lastLocation;
    }

    public final void onLocationChanged(final Location location) {
        final float accuracy = location.getAccuracy();
        final long time = location.getTime();
        float accuracy2;
        if (this.lastLocation == null) {
            accuracy2 = 0.0f;
        }
        else {
            accuracy2 = this.lastLocation.getAccuracy();
        }
        long time2;
        if (this.lastLocation == null) {
            time2 = 0L;
        }
        else {
            time2 = this.lastLocation.getTime();
        }
        // After the first 100 ms following startListening, a reading is accepted when: there is no
        // current fix; the current fix has accuracy 0 and this one has a positive accuracy; it is
        // more accurate and less than 10 s older; it is equally accurate and newer; or the current
        // fix is over 10 s old and this one is more than 10 s newer and under 10 s old. Example:
        // with a current fix of 40 m at time t, a reading of 20 m at t−5 s is accepted, but one at
        // t−15 s is not.
        if (System.currentTimeMillis() > this.requestTime + 100L && (this.lastLocation == null || (accuracy2 == 0.0f && accuracy > 0.0f) || (accuracy > 0.0f && accuracy < accuracy2 && time > time2 - 10000L) || (accuracy == accuracy2 && time > time2) || (time2 < System.currentTimeMillis() - 10000L && time > time2 + 10000L && time > System.currentTimeMillis() - 10000L))) {
            this.lastLocation = location;
            this.lastFixTime = System.currentTimeMillis();
            this.currentPoint = toGeoPoint(location);
            if (!this.fixed) {
                // Until a fix is reported, an accepted reading counts as a fix if gps is not
                // registered and its accuracy is under 1000 m, or if it comes from gps with
                // accuracy under 50 m. Otherwise fallbackListener runs instead.
                if ((!this.gpsEnabled && (location.hasAccuracy() && location.getAccuracy() < 1000.0f)) || (location.getProvider().equals("gps") && location.hasAccuracy() && location.getAccuracy() < 50.0f)) {
                    this.fixed = true;
                    if (this.fixListener != null && this.lastLocation != null) {
                        this.fixListener.run();
                    }
                }
                else if (this.fallbackListener != null) {
                    this.fallbackListener.run();
                }
            }
            this.mapView.invalidate();
        }
    }

    public final void onProviderDisabled(final String s) {
    }

    public final void onProviderEnabled(final String s) {
    }

    public final void onStatusChanged(final String s, final int n, final Bundle bundle) {
    }

    /**
     * Resets fixed, so the next good reading, or a startListening call with no real provider, runs
     * this listener.
     */
    public final void setFixListener(final Runnable fixListener) {
        this.fixListener = fixListener;
        this.fixed = false;
    }

    public final void setFallbackListener(final Runnable fallbackListener) {
        this.fallbackListener = fallbackListener;
    }

    /**
     * Converts degrees to the integer microdegrees that GeoPoint expects, truncating toward zero;
     * for example, 12.3456789 becomes 12345678.
     */
    private static GeoPoint toGeoPoint(final Location location) {
        final int latE6 = (int)(location.getLatitude() * 1000000.0);
        final int lngE6 = (int)(location.getLongitude() * 1000000.0);
        return new GeoPoint(latE6, lngE6);
    }

    /**
     * Returns the best last-known fix across enabled providers, judged by the same rules
     * onLocationChanged uses to replace a fix, or null when no provider has one. Providers without
     * a fix are skipped.
     */
    static Location findBestLastLocation(final LocationManager locationManager) {
        final Iterator<String> iterator = locationManager.getProviders(true).iterator();
        Location lastKnownLocation = null;
        while (iterator.hasNext()) {
            Location lastKnownLocation2 = locationManager.getLastKnownLocation(iterator.next());
            if (lastKnownLocation2 != null) {
                final float accuracy = lastKnownLocation2.getAccuracy();
                final long time = lastKnownLocation2.getTime();
                float accuracy2;
                if (lastKnownLocation == null) {
                    accuracy2 = 0.0f;
                }
                else {
                    accuracy2 = lastKnownLocation.getAccuracy();
                }
                long time2;
                if (lastKnownLocation == null) {
                    time2 = 0L;
                }
                else {
                    time2 = lastKnownLocation.getTime();
                }
                // Keep the current best unless this one is more accurate, equally accurate but newer, or replaces a stale fix
                if (lastKnownLocation != null && !((accuracy2 == 0.0f && accuracy > 0.0f) || (accuracy > 0.0f && accuracy < accuracy2 && time > time2 - 10000L) || (accuracy == accuracy2 && time > time2) || !(time2 >= System.currentTimeMillis() - 10000L || time <= time2 + 10000L || time <= System.currentTimeMillis() - 10000L))) {
                    lastKnownLocation2 = lastKnownLocation;
                }
            }
            else {
                lastKnownLocation2 = lastKnownLocation;
            }
            lastKnownLocation = lastKnownLocation2;
        }
        return lastKnownLocation;
    }
}
