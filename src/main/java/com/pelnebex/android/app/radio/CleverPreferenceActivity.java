/*
 * Shows the preference screen from R.xml.preferences and listens for changes to it. A change to
 * the languages preference rewrites its summary to the selected values. Toggling
 * stop-notifications unsubscribes from, or subscribes to, the Parse push channel named by the
 * default_language string.
 */
package com.pelnebex.android.app.radio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceActivity;

import com.parse.PushService;

import java.util.Set;

@SuppressWarnings("deprecation")
public class CleverPreferenceActivity extends PreferenceActivity
{
	/**
	 * Kept in a field so the registered listener stays referenced while the activity lives.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		// Must run before registration, or a null listener would be registered.
		initPreferenceListener();
	    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);

	    showInSummarySelectedLanguages();
	}

	private void initPreferenceListener()
	{
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			    if(key.equals("pref_languages"))
			    {
			    	showInSummarySelectedLanguages();
				} 
			    else if(key.equalsIgnoreCase("pref_stop_notifications"))
				{
					boolean isUserRequestNotifyStop = prefs.getBoolean("pref_stop_notifications", false);
					
					if(isUserRequestNotifyStop)
					{
						PushService.unsubscribe(CleverPreferenceActivity.this, getString(R.string.default_language));
					}
					else
					{
						PushService.subscribe(CleverPreferenceActivity.this, getString(R.string.default_language), MainActivity.class);
					}
				}
			}
		};
	}

	private void showInSummarySelectedLanguages()
	{
		final MultiSelectListPreference languagePref = (MultiSelectListPreference) findPreference("pref_languages");
		
		if(languagePref != null)
		{
			Set<String> selectedValues = languagePref.getValues(); // returns a set of selected values
			
			StringBuilder sb = new StringBuilder();
			for(String str : selectedValues)
			{
				sb.append(str + ",");
			}
			String prefStr = sb.toString();
			
			// Removes the trailing comma: {A, B} builds "A,B," and becomes "A,B", and an empty
			// selection leaves "". Order follows the set's iteration order.
			if(prefStr != null && prefStr.indexOf(",") > -1)
				prefStr = prefStr.substring(0,prefStr.lastIndexOf(","));
			
			languagePref.setSummary(prefStr);
		}
	}
}
