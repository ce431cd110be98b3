package com.mivorio.dev137436.app443465;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Listens for preference changes only between onResume and onPause.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Sets up the preference screen and keeps a reference to the play mode preference.
    @Override
    public final void a() {
        // a_4 is set during super.onCreate, so calling this earlier fails fast.
        if ( this.a_4 == null ) {
            throw new RuntimeException( "This should be called after super.onCreate." );
        }
        final PreferenceScreen screen = this.a_4.a( d_3, this.a_4.c_3 );
        PreferenceManager preferenceManager = this.a_4;
        boolean changed;
        // The old screen gets l() only when a different screen replaces it.
        if ( screen != preferenceManager.c_3 ) {
            if ( preferenceManager.c_3 != null ) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = screen;
            changed = true;
        } else {
            changed = false;
        }
        if ( changed && screen != null ) {
            this.b = true;
            // Checking hasMessages keeps at most one message 1 queued.
            if ( this.c_3 && !this.e.hasMessages( 1 ) ) {
                this.e.obtainMessage( 1 ).sendToTarget();
            }
        }
        // The cast fails unless DEFAULT_PLAY_MODE, the key getDefaultPlayMode reads, is a
        // ListPreference. onResume relies on this field being set here.
        this.playModePreference = ( ListPreference )this.a_4.c_3.b( "DEFAULT_PLAY_MODE" );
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
		playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        if ( prefs != null ) {
            prefs.registerOnSharedPreferenceChangeListener( this );
        }
	}

    @Override
    public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
        // Null results and preferences that are not lists are ignored.
        Preference p = a( key );
        if ( p instanceof ListPreference) {
            ListPreference listPref = (ListPreference)p;
            p.a( listPref.f() );
        }
    }
}
