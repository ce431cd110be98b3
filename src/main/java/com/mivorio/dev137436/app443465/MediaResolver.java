/*
 * Declares the callback through which a station's stream lookup reports either shoutcast stats or
 * a failure; the class itself cannot be instantiated.
 */
package com.mivorio.dev137436.app443465;

/** Outcome of resolving a station's stream: its shoutcast stats, or the failure. */
public final class MediaResolver {

    private MediaResolver() {
    }

    public interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);

        /** html: what the server answered instead of stats; responseCode: the HTTP code, or negative for a local reason. */
        void onFailure(String html, int responseCode);
    }
}
