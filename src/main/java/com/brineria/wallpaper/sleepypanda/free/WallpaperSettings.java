package com.brineria.wallpaper.sleepypanda.free;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class WallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The engine reads and listens to this file, so a change made here reaches it at once.
		getPreferenceManager().setSharedPreferencesName("wallpapersettings");
		addPreferencesFromResource(R.xml.settings);
		((ButtonPreference) findPreference("prefApps")).parentSettings = this;
	}
}
