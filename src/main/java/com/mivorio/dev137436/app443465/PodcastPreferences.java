package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when there are no prefs or no stored value. valueOf throws if the stored
     * string is not a PlayMode name.
     */
    public static PlayMode getDefaultPlayMode( final Context context ) {
        PlayMode defaultMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
        if ( prefs != null ) {
            defaultMode = PlayMode.valueOf( prefs.getString( "DEFAULT_PLAY_MODE", PlayMode.STREAM.name() ) );
        }
        return defaultMode;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Inflate the layout for this activity
        setContentView( R.layout.podcast_preferences_layout );
        // Runs on every create, including re-creation, so a restored fragment in that container is
        // replaced by a new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // Find the toolbar view inside the activity layout
        toolbar = ( Toolbar )findViewById( R.id.toolbar );

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        // Make sure the toolbar exists in the activity and is not null
        if (toolbar != null) {
            // Must come before getSupportActionBar so the bar returned below is this toolbar.
            setSupportActionBar( toolbar );
        }

        ActionBar bar = getSupportActionBar();
        // Skipped when neither the theme nor the layout supplies an action bar.
        if ( bar != null ) {
        	bar.setDisplayShowHomeEnabled( true );
        	bar.setDisplayShowCustomEnabled( false );
        	bar.setDisplayShowTitleEnabled( true );
        	bar.setDisplayHomeAsUpEnabled( true );
        	bar.setHomeButtonEnabled( true );
            bar.setTitle( R.string.options_menu_preferences );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // This ID represents the Home or Up button.
            case android.R.id.home:
                // There is no early return, so the superclass still sees the Home item after
                // finish.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
		super.onStart();
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onStop() {
		super.onStop();
		// The ad manager is told about every stop of this activity.
		InterstitialAdManager.onActivityStopped( this );
	}
}
