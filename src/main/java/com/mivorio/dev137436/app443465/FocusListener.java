/*
 * Two callbacks, one for losing audio focus and one for gaining it; a flag is passed on loss.
 */
package com.mivorio.dev137436.app443465;

/**
 * Receives the audio focus changes reported by AudioFocusHandler.
 */
public interface FocusListener {
    void onFocusLost(boolean canDuck);

    void onFocusGained();
}
