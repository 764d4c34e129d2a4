package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class MenuDismissListener implements DialogInterface.OnDismissListener {

    final MenuChoiceListener parent;

    MenuDismissListener(MenuChoiceListener listener) {
        parent = listener;
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface) {
        // Address and postcode are cleared before refocusing, so the balloon no longer shows the
        // old values.
        parent.item.postcode = null;
        parent.item.address = null;
        parent.overlay.focusItem(parent.item);
    }
}
