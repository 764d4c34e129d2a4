/*
 * Handles the choice made in a stop's options dialog and carries everything about the tapped stop
 * and list row that the chosen action needs. The dialog position is mapped through an integer
 * resource array, one for pins and one for stops, so the array value and not the position selects
 * the action. Depending on that value, the listener calls back into RouteViewer, opens another
 * activity or dialog, or adds a favourite through StopDatabase.
 */
package eu.obsalin.transportlocator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

final class StopOptionsClickListener implements DialogInterface.OnClickListener {

    /**
     * Only heading modulo 8 is used, as a multiple of 45 degrees.
     */
    final int heading;
    /**
     * Latitude and longitude are in millionths of a degree and are divided by 1,000,000 for the
     * Street View link, so 51500000 becomes 51.5.
     */
    final int latitude;
    final int longitude;
    final RouteViewer viewer;
    final int stopId;
    final String title;
    final String subtitle;
    final String stopType;
    final int position;
    final long itemId;
    final AdapterView adapterView;
    final View itemView;


    StopOptionsClickListener(RouteViewer viewer, String stopType, AdapterView adapterView, View itemView, int position, long itemId,
                             int heading, int latitude, int longitude, int stopId, String title, String subtitle) {
        this.viewer = viewer;
        this.stopType = stopType;
        this.adapterView = adapterView;
        this.itemView = itemView;
        this.position = position;
        this.itemId = itemId;
        this.heading = heading;
        this.latitude = latitude;
        this.longitude = longitude;
        this.stopId = stopId;
        this.title = title;
        this.subtitle = subtitle;
    }


    @Override
    public final void onClick(DialogInterface dialoginterface, int which) {
        // A stop type starting with L picks the pin array. The switch runs on the array value at
        // which, so value 5 and any value not listed do nothing.
        switch (viewer.getResources().getIntArray(stopType.charAt(0) != 'L' ? R.array.stopDetailChoiceValues : R.array.pinDetailChoiceValues)[which]) {
            case 0:
                viewer.onItemClick(adapterView, itemView, position, itemId);
                break;
            case 1: {
                // The selected row and the current time are stored on the viewer, which is then
                // handed to the picker.
                viewer.selectedAdapterView = adapterView;
                viewer.selectedPosition = position;
                viewer.selectedTime = new Time();
                viewer.selectedTime.setToNow();
                CustomDatePicker picker = new CustomDatePicker(viewer);
                picker.configure(viewer, viewer.selectedTime, viewer, 1);
                picker.show();
                break;
            }

            case 2: {
                // Heading 3 gives 135 and heading 10 gives 90, because only heading % 8 counts.
                int angle = heading % 8 * 45;
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse((new StringBuilder()).append("google.streetview:cbll=").append((double) latitude / 1000000D)
                        .append(",").append((double) longitude / 1000000D).append("&cbp=1,").append(angle).append(",,-1,10&mz=21").toString()));
                try {
                    // When no app can open the link, startActivity throws and a toast is shown
                    // instead.
                    viewer.startActivity(intent);
                } catch (Exception exception) {
                    Toast.makeText(viewer, R.string.message_no_street_view, Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case 3:
                try {
                    StopDatabase.getInstance(viewer.getApplicationContext());
                    // The favourites list is marked modified only after addFavourite returns; any
                    // failure shows the generic message.
                    StopDatabase.addFavourite(stopId);
                    FavouritesListViewer.markModified();
                    Toast.makeText(viewer, R.string.message_favourite_added, Toast.LENGTH_SHORT).show();
                } catch (Exception exception1) {
                    Toast.makeText(viewer, R.string.message_unknown, Toast.LENGTH_SHORT).show();
                }
                break;
            case 4: {
                Dialog dialog = new StopEditorDialog(viewer, stopId);
                // Closing the editor reloads the route through DismissRefreshListener, so the
                // edits show in the list.
                dialog.setOnDismissListener(new DismissRefreshListener(this));
                dialog.show();
                break;
            }

            case 6:
                new FeedbackDialog(viewer, title, subtitle, null).show();
                break;

            case 5:
            default:
                break;
        }
    }
}
