/*
 * fromInt maps by position; a state outside 0 to 2 throws ArrayIndexOutOfBoundsException.
 */
package eu.obsalin.transportlocator.common.model;

/** A stored purchase's state; the int is the ordinal (0 purchased, 1 canceled, 2 refunded). */
public enum PurchaseState {
	PURCHASED, CANCELED, REFUNDED;

	public static PurchaseState fromInt(int state) {
		return values()[state];
	}
}
