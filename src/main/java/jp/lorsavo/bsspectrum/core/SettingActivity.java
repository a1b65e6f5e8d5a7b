package jp.lorsavo.bsspectrum.core;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Its preference keys and defaults are the ones MainActivity.onResume reads:
 * mode, window, decay, amp_offset and autoLock.
 */
public class SettingActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen holds exactly five preferences, and MainActivityTest checks their count and
		// defaults.
		addPreferencesFromResource(R.xml.setting);
	}
}
