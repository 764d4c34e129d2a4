/*
 * Caches a route in the background. doInBackground takes five string parameters and keeps them in
 * fields, then asks StopDatabase to cache the route for the fourth one, the token. Any exception
 * is swallowed and the task returns null, so onPostExecute receives nothing and does nothing.
 */
package eu.obsalin.transportlocator;

import android.os.AsyncTask;

final class CacheRouteTask extends AsyncTask {

    final RouteViewer viewer;
    private String stopCode;
    private String lineCode;
    private String direction;
    private String token;
    private String fromTime;


    private CacheRouteTask(RouteViewer routeviewer) {
        super();
        viewer = routeviewer;
    }


    /**
     * The byte argument is ignored. This is the constructor other classes use, since the
     * one-argument constructor is private.
     */
    CacheRouteTask(RouteViewer routeviewer, byte byte0) {
        this(routeviewer);
    }

    @Override
    protected final Object doInBackground(Object params[]) {
        String args[] = (String[]) params;
        stopCode = args[0];
        lineCode = args[1];
        direction = args[2];
        token = args[3];
        fromTime = args[4];
        try {
            StopDatabase.getInstance(viewer.getApplicationContext());
            StopDatabase.cacheRoute(token);
        } catch (Exception exception) {
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
    }

}
