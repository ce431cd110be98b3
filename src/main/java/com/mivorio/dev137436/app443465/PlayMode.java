/*
 * Names the two ways a track can be played by default.
 */
package com.mivorio.dev137436.app443465;

/**
 * How tracks are played by default (preference DEFAULT_PLAY_MODE holds one of these names):
 * streamed from their uri, or downloaded to the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
