/*
 * Fills the preference screen from XML and shows the chosen play mode as the summary of its list
 * preference. While the fragment is resumed, it listens to the default SharedPreferences and, for
 * any changed key that belongs to a ListPreference on this screen, sets that preference's summary
 * to its selected entry label. Registering in onResume and unregistering in onPause keeps the
 * listener active only while the screen is visible.
 */
package com.mivorio.dev137436.app443465;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Sets up the preference screen and keeps a reference to the play mode preference.
    @Override
    public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
        addPreferencesFromResource( R.xml.podcast_preferences );
        // The same key PodcastPreferences.getDefaultPlayMode reads.
        this.playModePreference = ( ListPreference )findPreference( "DEFAULT_PLAY_MODE" );
    }

    private ListPreference playModePreference;

    @Override
	public void onPause() {
		super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        if ( prefs != null ) {
            prefs.unregisterOnSharedPreferenceChangeListener( this );
        }
	}

    @Override
	public void onResume() {
		super.onResume();
		// Set here because the listener only reports changes, not the current value. getEntry
		// returning null would throw here.
		playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        if ( prefs != null ) {
            prefs.registerOnSharedPreferenceChangeListener( this );
        }
	}

    @Override
    public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
        // Keys not on this screen give null, which fails the instanceof check and is skipped.
        Preference p = findPreference( key );
        if ( p instanceof ListPreference) {
            ListPreference listPref = (ListPreference)p;
            // getEntry is the display label that matches the stored value.
            p.setSummary( listPref.getEntry() );
        }
    }
}
