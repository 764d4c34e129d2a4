/*
 * List adapter that draws each TransportMode as a row with its label, its icon and a check box.
 * The box is ticked when the mode's flag bit is set in modeMask.
 */
package eu.obsalin.transportlocator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class JourneyOptionAdapter extends ArrayAdapter {
    private final LayoutInflater inflater;
    List items;
    int modeMask;

    public JourneyOptionAdapter(final Context context, final List items, final int modeMask) {
        super(context, R.layout.journey_option_item, items);
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.modeMask = modeMask;
    }

    public final View getView(final int position, View row, final ViewGroup parent) {
        // Reuses the recycled row when the list passes one in; otherwise it inflates a new row
        // without attaching it to parent.
        if (row == null) {
            row = this.inflater.inflate(R.layout.journey_option_item, parent, false);
        }
        // Items must be TransportMode objects. Example of the checked state: modeFlag 4 with
        // modeMask 6 gives 4 & 6 = 4 > 0, so the box is checked; modeMask 3 gives 0, so it is
        // unchecked.
        final TransportMode transportMode = (TransportMode)this.items.get(position);
        ((TextView)row.findViewById(R.id.mode_text)).setText(transportMode.label);
        ((ImageView)row.findViewById(R.id.mode_icon)).setImageResource(transportMode.iconRes);
        ((CheckBox)row.findViewById(R.id.mode_check_box)).setChecked((transportMode.modeFlag & this.modeMask) > 0);
        return row;
    }
}
