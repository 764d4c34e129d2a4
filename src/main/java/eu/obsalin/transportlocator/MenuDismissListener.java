package eu.obsalin.transportlocator;

import android.content.DialogInterface;

final class MenuDismissListener implements DialogInterface.OnDismissListener {

    final MenuChoiceListener parent;

    MenuDismissListener(MenuChoiceListener listener) {
        parent = listener;
    }

    @Override
    public final void onDismiss(DialogInterface dialoginterface) {
        // Name and street are cleared before refocusing, so the balloon no longer shows the
        // old values.
        parent.item.street = null;
        parent.item.name = null;
        parent.overlay.setFocusItem(parent.item);
    }
}
