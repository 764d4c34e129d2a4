/*
 * Hook that a caller invokes once a location search has ended.
 */
package eu.obsalin.transportlocator;

public interface Callback {
	void endLocationSearch();
}
