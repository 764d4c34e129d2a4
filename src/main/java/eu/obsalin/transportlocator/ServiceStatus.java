package eu.obsalin.transportlocator;

import java.util.HashMap;

/**
 * Sorts by rank in statusRanks, with lower ranks first. An unknown status against a known one
 * yields -1, a known one against an unknown yields 1, and two unknown ones are equal.
 */
final class ServiceStatus implements Comparable {
    final public static HashMap statusRanks = new ServiceStatusRanks();
    
    String line, status, description;
    
    @Override
    public final int compareTo(final Object otherItem) {
        int result = -1;
        
        final ServiceStatus other = (ServiceStatus) otherItem;
        
        final Integer myRank = (Integer) statusRanks.get(status);
        
        if (myRank != null) {
            final Integer otherRank = (Integer) statusRanks.get(other.status);
            
            if (otherRank != null) {
                // Suspended (0) compared with Good Service (8) gives -8.
                result = myRank - otherRank;
            }
            else {
                result = 1;
            }
        }
        else if (statusRanks.get(other.status) == null) {
            result = 0;
        }
        
        return result;
    }
    
    ServiceStatus(final String line, final String status, final String description) {
        this.line = line;
        this.status = status;
        this.description = description;
    }
}
