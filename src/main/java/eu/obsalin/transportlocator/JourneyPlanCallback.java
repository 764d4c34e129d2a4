/*
 * Receives a finished plan fetch: the stored plan id or a negative code, plus the parsed results.
 */
package eu.obsalin.transportlocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface JourneyPlanCallback {
	void onPlanLoaded(long id, List itineraries, HashMap textMap, ArrayList messages, String remark);
}
