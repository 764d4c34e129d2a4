/*
 * Maps each of six text codes to a drawable id for a stairs, escalator or lift icon; any other
 * code gets null.
 */
package eu.obsalin.transportlocator;

import java.util.HashMap;

final class StairIconMap extends HashMap {

	StairIconMap() {
		put("SU0", R.drawable.ic_use_stairs_up);
		put("SD0", R.drawable.ic_use_stairs_down);
		put("EU0", R.drawable.ic_use_esc_up);
		put("ED0", R.drawable.ic_use_esc_down);
		put("LU0", R.drawable.ic_use_lift_up);
		put("LD0", R.drawable.ic_use_lift_down);		
	}	
		
}
