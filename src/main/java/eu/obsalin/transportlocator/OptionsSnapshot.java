/*
 * Copies four journey option fields out of a TransportOptionsManager when constructed and writes
 * them back into a manager through applyTo, so earlier settings can be restored after they change.
 */
package eu.obsalin.transportlocator;

final class OptionsSnapshot {

    private int journeyOptions;
    private int maxChanges;
    private int maxWalkTime;
    private int walkSpeed;

    OptionsSnapshot(TransportOptionsManager manager){
        journeyOptions=manager.journeyOptions;
        maxChanges=manager.maxChanges;
        maxWalkTime=manager.maxWalkTime;
        walkSpeed=manager.walkSpeed;
    }

    final void applyTo(TransportOptionsManager manager){
        manager.journeyOptions=journeyOptions;
        manager.maxChanges=maxChanges;
        manager.maxWalkTime=maxWalkTime;
        manager.walkSpeed=walkSpeed;
    }
}
