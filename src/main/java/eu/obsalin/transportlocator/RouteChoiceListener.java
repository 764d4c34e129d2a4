/*
 * Handles a pick in the route-viewer choice dialog: item 0 opens MapManager with the ACTION_ROUTE
 * action, and any other item opens RouteViewer, both with the intent the lookup task already
 * filled.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;

final class RouteChoiceListener implements OnClickListener {
    final Intent intent;
	final Context context;
	final RouteLookupTask task;

	RouteChoiceListener(final RouteLookupTask task, final Intent intent, final Context context) {
		this.task = task;
		this.intent = intent;
		this.context = context;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		switch (which) {
			case 0:
				intent.setClass(context, MapManager.class);
				intent.setAction("ACTION_ROUTE");
				break;
			default:
				intent.setClass(context, RouteViewer.class);
				break;
		}
		// Started from the task's viewer activity rather than from the held context.
		task.viewer.startActivity(intent);
	}
}
