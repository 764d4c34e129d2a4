package eu.obsalin.transportlocator;

/**
 * Receives a position in microdegrees (E6) with its address text.
 */
public interface ResultListener {
	void onResult(final int latitudeE6, final int longitudeE6, final String address);
}
