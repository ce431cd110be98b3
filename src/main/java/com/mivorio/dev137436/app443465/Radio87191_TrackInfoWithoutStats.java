/*
 * A Runnable that shows the track-info dialog for one item from its title and description alone,
 * closing dialog 3 and clearing the pending request first.
 */
package com.mivorio.dev137436.app443465;

/**
 * Used when no metadata is fetched (a live stream whose uri is the recorded lastBadHtml). It
 * fills the same fields as a null-metadata result.
 */
final class Radio87191_TrackInfoWithoutStats implements Runnable {
      final Radio87191 radio;
      final AudioItem item;

       Radio87191_TrackInfoWithoutStats( Radio87191 radio, AudioItem item ) {
             this.radio = radio;
             this.item = item;
      }

      @Override
      public final void run() {
            this.radio.removeDialog( 3 );
            this.radio.infoTask = null;
            this.radio.pendingInfoItem = null;
            this.radio.trackInfoTitle = this.item.title;
            // Artist, album, year and shoutcast are blanked, so values from a previously shown
            // track never remain.
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            // The scroll is reset so that the dialog opens at the top.
            this.radio.trackInfoScrollY = 0;
            this.radio.showingTrackInfo = true;
            this.radio.showDialog( 2 );
      }
}
