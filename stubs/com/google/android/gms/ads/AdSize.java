/*
 * Stand-in for the ad service's banner sizes. The ad service is not rebuilt: only the smart
 * banner that the free edition asks for, as a strip of the given height in pixels.
 */
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Here the height is fixed at 50 px, while the real SMART_BANNER sizes its height to the
	 * screen.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
