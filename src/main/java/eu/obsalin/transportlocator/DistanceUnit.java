/*
 * Unit systems the scale bar rounds and labels distances in.
 */
package eu.obsalin.transportlocator;

public enum DistanceUnit {
	metric,
	imperial,
    nautical
}
