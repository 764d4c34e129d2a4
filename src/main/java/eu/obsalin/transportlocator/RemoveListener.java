/*
 * Single callback receiving the list position of the swiped row.
 */
package eu.obsalin.transportlocator;

/**
 * Told by SortableListView when a row is swiped off the list.
 */
interface RemoveListener {
	void onRemove(int index);
}
