/*
 * Requests music-stream audio focus with itself as the listener, and turns the system's focus
 * changes into onFocusLost or onFocusGained calls on a FocusListener. A static field remembers the
 * handler whose request was last granted, so the static abandon() can release focus without a
 * reference to that handler. A granted requestFocus call must come first; before that, abandon has
 * nothing to give back.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;

    FocusListener focusListener;

    /** The handler whose request was granted last; abandon() gives its focus back. */
    private static AudioFocusHandler holder;

    public AudioFocusHandler(Context context, FocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.focusListener = listener;
    }

    public boolean requestFocus(int duration) {
        int result = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, duration);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
            // A later granted request from another handler replaces this one, so abandon then
            // releases only the newest holder's request.
            holder = this;
        }
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    /**
     * Gives up the focus held by the last handler whose request was granted. Does nothing when no
     * focus is held.
     */
    static void abandon() {
        if (holder != null) {
            holder.audioManager.abandonAudioFocus(holder);
            holder = null;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusListener == null)
            return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss are handled alike with false; only the duck case passes
            // true, marking a loss during which ducking is allowed.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusListener.onFocusLost(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusListener.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                focusListener.onFocusGained();
                break;
            default:
                break;
        }
    }
}
