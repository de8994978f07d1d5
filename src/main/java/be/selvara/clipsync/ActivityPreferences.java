/*
 * Shows the settings screen built from the preferences XML resource; its values are stored in the
 * app's default shared preferences.
 */
package be.selvara.clipsync;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Preferences screen. Its checkbox is the "skipwelcome" preference of ActivityWelcome.
 */
public class ActivityPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
