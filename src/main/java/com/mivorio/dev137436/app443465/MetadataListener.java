/*
 * A single-method callback that hands one track's metadata result to whoever asked for it.
 */
package com.mivorio.dev137436.app443465;

/** Receives MetadataLoader's tags on the main thread; null or TrackMetadata.empty() when none. */
public interface MetadataListener {
    void onMetadataReceived(TrackMetadata trackMetadata);
}
