/*
 * Stand-in for the ad service's banner view. The ad service is not rebuilt: this plain view only
 * shows a labelled placeholder where the banner would be, with the members the free edition calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private String adUnitId;

	public AdView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0x30, 0x30, 0x50));
		setTextColor(Color.WHITE);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		setMinimumHeight(adSize.height);
	}

	/**
	 * This only sets a label, while the real AdView requests an ad over the network and shows it.
	 */
	public void loadAd(AdRequest request) {
		setText("Ad banner (stand-in) " + adUnitId);
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
