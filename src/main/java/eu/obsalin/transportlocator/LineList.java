/*
 * List preloaded with three line identifiers in the order L1, L2, L3; the activity reference is
 * only stored.
 */
package eu.obsalin.transportlocator;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
final class LineList extends ArrayList {
	final TransportLocator activity;
    
    LineList(final TransportLocator activity) {
    	super();
        this.activity = activity;
        
        add("L1");
        add("L2");
        add("L3");
    }
}
