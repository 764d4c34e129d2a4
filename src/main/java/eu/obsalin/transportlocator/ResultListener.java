package eu.obsalin.transportlocator;

/**
 * Receives the result of a GeocodeTask: status 0 with the address's name and description, or
 * status 4 and nulls when none was found.
 */
public interface ResultListener {
	void onResult(final int status, final String name, final String description);
}
