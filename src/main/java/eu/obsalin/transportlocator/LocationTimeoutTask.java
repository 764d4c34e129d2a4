/*
 * Sleeps off the UI thread for a given time and then, unless cancelled, calls the listener's
 * endLocationSearch once.
 */
package eu.obsalin.transportlocator;

import android.os.AsyncTask;

// waits for the given number of milliseconds in the background, then notifies the listener
public final class LocationTimeoutTask extends AsyncTask<Integer, Void, Integer>
{
    /**
     * Must be set through setListener before the wait ends, or the end of the wait goes unnoticed.
     */
    private Callback listener;
    /**
     * Holds args[0] across the sleep; it is written on the background thread.
     */
    int lastValue;

    @Override
    protected final Integer doInBackground(Integer... args)
    {
        return computeResult(args);
    }

    @Override
    public final void onPostExecute(Integer result)
    {
        // A cancelled task never notifies. The listener is cleared after one call, so it fires at
        // most once.
        if (!isCancelled())
        {
            if (listener != null) {
                listener.endLocationSearch();
                listener = null;
            }
        }
    }

    private Integer computeResult(Integer... args)
    {
        // args[0] is returned as the result and args[1] is the wait in milliseconds. Both must be
        // supplied.
        lastValue = args[0].intValue();
        try
        {
            // An interrupted sleep ends the wait early and still delivers the result.
            Thread.sleep(args[1].intValue()); // msec
        }
        catch (Exception exception) { }
        return lastValue;
    }

    /**
     * Setting a new listener before the wait ends changes who is notified.
     */
    protected final void setListener(Callback c)
    {
        listener = c;
    }
}
