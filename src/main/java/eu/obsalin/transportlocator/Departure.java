/*
 * One call of a route at a stop; offset and delay are seconds added to the route's time.
 */
package eu.obsalin.transportlocator;

final class Departure {

    int scheduledTime;
    int offset;
    boolean departing;
    boolean cancelled;
    int delay;
    boolean arriving;

    final DepartureItem owner;

    Departure(DepartureItem host) {
        owner = host;
    }

}
