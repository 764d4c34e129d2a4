// Stand-in for AdSize of the legacy AdMob SDK (com.google.ads), written for this app.
package com.google.ads;

public final class AdSize {
	/** The banner size that AdManager asks for. */
	public static final AdSize a = new AdSize();

	/**
	 * Unlike the SDK's AdSize, this one holds no width or height.
	 */
	private AdSize() {
	}
}
