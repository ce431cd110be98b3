/*
 * Receives one track's fetched metadata and turns it into the track-info dialog. It closes dialog
 * 3, clears the radio's pending info request, fills the trackInfo fields from the item and the
 * metadata, resets the scroll and opens dialog 2. The item is fixed at construction, so the dialog
 * describes the track the request was made for.
 */
package com.mivorio.dev137436.app443465;

final class Radio87191_MetadataListener implements MetadataListener {
      final Radio87191 radio;
      final AudioItem item;

       Radio87191_MetadataListener( Radio87191 radio, AudioItem item ) {
             this.radio = radio;
             this.item = item;
      }

      @Override
      public final void onMetadataReceived( TrackMetadata trackMetadata ) {
            // Dialog 3 is removed before dialog 2 opens, as on the Radio87191_TrackInfoWithoutStats
            // and Radio87191_TrackInfoFailure paths.
            this.radio.removeDialog( 3 );
            // Clearing infoTask and pendingInfoItem marks the request as finished before the
            // dialog opens.
            this.radio.infoTask = null;
            this.radio.pendingInfoItem = null;
            this.radio.trackInfoTitle = this.item.title;
            // Both branches overwrite artist, album and year, so an earlier track's values never
            // remain.
            if ( trackMetadata != null ) {
                   this.radio.trackInfoArtist = trackMetadata.artist;
                   this.radio.trackInfoAlbum = trackMetadata.album;
                   this.radio.trackInfoYear = trackMetadata.year;
            } else {
                   this.radio.trackInfoArtist = "";
                   this.radio.trackInfoAlbum = "";
                   this.radio.trackInfoYear = "";
            }
            // Title and description always come from the item and never from the metadata.
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            // Each newly shown track starts scrolled to the top.
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog( 2 );
      }
}
