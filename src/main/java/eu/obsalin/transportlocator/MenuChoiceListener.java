/*
 * Runs the action picked from a focused marker's menu. The clicked position is mapped through an
 * integer resource array, chosen by whether the type code starts with 'L', to an action code, so
 * the pin menu and the stop menu can list different actions in different orders while sharing one
 * switch. Actions cover departures, routing to the stop after a time is picked, Street View,
 * favourites, editing, hiding, feedback and setting the stop as journey start or end.
 */
package eu.obsalin.transportlocator;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;
import android.widget.Toast;

final class MenuChoiceListener implements DialogInterface.OnClickListener {

    final StopOverlay overlay;
    final BalloonOverlayItem item;
    final int index;

    MenuChoiceListener(StopOverlay host, BalloonOverlayItem it, int i)
    {
        overlay = host;
        item = it;
        index = i;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // The value arrays must match the label arrays used to build the menu, position by
        // position.
        switch (overlay.activity.getResources().getIntArray(item.typeCode.charAt(0) == 'L' ? R.array.mapPinDetailChoiceValues : R.array.mapStopDetailChoiceValues)[i])
        {
            // Any code not handled below, including 0, shows departures.
            default:

                // show departures
                overlay.openDepartures(item);
                break;

            // The menu index is checked against the overlay's items, so a stale index leaves no
            // pending stop instead of throwing.
            case 1:

                // route to here
                overlay.activity.pendingStop = index < overlay.items.size() && index >= 0
                        ? (StopOverlayItem) overlay.items.get(index)
                        : null;

                // pick time before searching
                overlay.activity.pickedTime = new Time();
                // The picker starts from the current time.
                overlay.activity.pickedTime.setToNow();

                // pick time
                CustomDatePicker picker = new CustomDatePicker(overlay.activity);

                // set time after picking it
                picker.configure(overlay.activity, overlay.activity.pickedTime, overlay.activity, 1);
                picker.show();
                break;

            case 2:

                int heading = item.getHeading();
                // Coordinates are microdegrees, so dividing by 1E6 gives degrees, e.g. 51507400
                // becomes 51.5074; the heading sets the Street View camera direction.
                String uri = "google.streetview:cbll=" + item.getPoint().getLatitudeE6() / 1E6 + "," + item.getPoint().getLongitudeE6() / 1E6 +
				"&cbp=1," + heading + ",,-1,10&mz=21";
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
                // Starting an intent no installed app handles throws, and a toast is shown
                // instead.
                try {
                    overlay.activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(overlay.activity, R.string.message_no_street_view, Toast.LENGTH_SHORT).show();
                }
                break;

            case 3:

                try
                {
                    // add to favourites
                    StopDatabase.open(overlay.activity.getApplicationContext());
                    StopDatabase.addFavourite(item.stopId);
                    // The favourites list is flagged as changed only after the insert succeeded.
                    FavouritesListViewer.markModified();
                    Toast.makeText(overlay.activity, R.string.message_favourite_added, Toast.LENGTH_SHORT).show();
                }
                catch (Exception e)
                {
                    Toast.makeText(overlay.activity, R.string.message_unknown, Toast.LENGTH_SHORT).show();
                }
                break;

            case 4:

                // edit stop
                StopEditorDialog dialog = new StopEditorDialog(overlay.activity, item.stopId);
                // On dismiss the item's name and street are cleared and the item is refocused.
                dialog.setOnDismissListener(new MenuDismissListener(this));
                dialog.show();
                break;

            case 5:

                // hide favourite
                overlay.hideBalloon();
                // The item is removed from the overlay once the database update succeeds. Focus is
                // reset and populate rerun because indices shift.
                // update database
                try
                {
                    StopDatabase.open(overlay.activity.getApplicationContext());
                    StopDatabase.setTypeCode(item.stopId, "L0");
                    StopDatabase.deleteFavourite("FavStops2", item.stopId);
                    overlay.items.remove(item);
                }
                catch (Exception e)
                {
                    Toast.makeText(overlay.activity, R.string.message_unknown, Toast.LENGTH_SHORT).show();
                }
                // Focus reset and populate run even when the database update failed and the item
                // stayed.
                overlay.resetFocusedIndex();
                overlay.repopulate();
                break;

            case 6:

                // send feedback
                FeedbackDialog d = new FeedbackDialog(overlay.activity, item.stopCode, item.name, null);
                d.show();
                break;

            case 7:

                // use as journey start
                overlay.onFocusAction(item);
                break;

            case 8:

                // use as journey destination
                overlay.onFocusLongPress(item);
                break;
        }
    }
}
