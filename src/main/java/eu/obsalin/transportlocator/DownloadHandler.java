/*
 * Handler that turns start and end download messages into showing and dismissing the downloading
 * dialog on the activity. Messages are routed by what alone; any other value is only logged.
 */
package eu.obsalin.transportlocator;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class DownloadHandler extends Handler {
    final TransportLocator activity;
    
    DownloadHandler(final TransportLocator activity) {
        this.activity = activity;
    }
    
    @Override
    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case R.id.HANDLER_MSG_START_DOWNLOADING:
                // Showing a dialog is skipped while the activity is finishing.
                if (!activity.isFinishing()) {
                    activity.showDialog(R.id.DIALOG_DOWNLOADING);
                }
                break;
            
            case R.id.HANDLER_MSG_END_DOWNLOADING:
                // dismissDialog throws if that dialog was never shown, so an end message with no
                // prior start is tolerated.
                try {
                    activity.dismissDialog(R.id.DIALOG_DOWNLOADING);
                }
                catch (final Exception e) {
                    // Ignore
                }
                break;
                
            default:
                Log.d("TransportLocator", "Unknown message to handler");
        }
    }
}
