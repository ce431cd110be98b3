/*
 * Routes a stream lookup's outcome for one item: stats go on to showTrackInfo with that item, and
 * a failure only records HTML, for codes -1 and -3.
 */
package com.mivorio.dev137436.app443465;

final class Radio87191_StreamInfoCallback implements MediaResolver.Callback {
      final Radio87191 radio;
      final AudioItem item;

       Radio87191_StreamInfoCallback( Radio87191 radio, AudioItem item ) {
             this.radio = radio;
             this.item = item;
      }

      @Override
      public final void onShoutcastInfo( ShoutcastInfo info ) {
            // Passes the item captured at construction, not whatever track the radio is on now.
            this.radio.showTrackInfo( this.item, info );
      }

      @Override
      public final void onFailure( String html, int responseCode ) {
            switch ( responseCode ) {
            // Only codes -1 and -3 keep the returned HTML. Other failures leave lastBadHtml
            // unchanged.
            case -1:
            case -3:
                   this.radio.lastBadHtml = html;
                   break;
            default:
                   break;
            }
      }
}
