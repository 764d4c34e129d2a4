/*
 * Callback interface; note that the new index comes before the original one.
 */
package eu.obsalin.transportlocator;

/**
 * Told by SortableListView when a dragged row is dropped at another position.
 */
interface DropListener {
	void onDrop(int newIndex, int origIndex);
}
