package com.mivorio.dev137436.app443465;

/**
 * Used when no metadata is fetched. It fills the same fields as a null-metadata result, but
 * access$5200 runs before they are set.
 */
final class Radio87191$17 implements Runnable {
      final Radio87191 radio;
      final AudioItem item;

       Radio87191$17( Radio87191 this$0, AudioItem paramAudioItem ) {
             this.radio = this$0;
             this.item = paramAudioItem;
      }

      @Override
      public final void run() {
            this.radio.removeDialog( 3 );
        Radio87191.access$5000( this.radio );
        Radio87191.access$5200( this.radio );
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
        Radio87191.access$4800( this.radio );
            this.radio.showingTrackInfo = true;
            this.radio.showDialog( 2 );
      }
}
