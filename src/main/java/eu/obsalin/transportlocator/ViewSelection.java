/*
 * Remembers a selected stop on a route overlay with its list index and scroll position.
 */
package eu.obsalin.transportlocator;

final class ViewSelection {

    StopOverlayItem item;
    int scroll;
    int selectedIndex;
    final RouteOverlay owner;

    ViewSelection(RouteOverlay host, StopOverlayItem it, int i, int s) {
        owner = host;
        item = it;
        selectedIndex = i;
        scroll = s;
    }
}
