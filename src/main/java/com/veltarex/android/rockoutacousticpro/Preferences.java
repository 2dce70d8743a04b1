package com.veltarex.android.rockoutacousticpro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the interface and privacy settings, kept in the preferences file Jam reads.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(Jam.PREF_FILE);
		addPreferencesFromResource(R.layout.preferences);
	}
}
