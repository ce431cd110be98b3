package com.mivorio.dev137436.app443465;

final class Radio87191$15 implements MediaResolver.Callback {
      final Radio87191 radio;
      final AudioItem item;

       Radio87191$15( Radio87191 this$0, AudioItem paramAudioItem ) {
             this.radio = this$0;
             this.item = paramAudioItem;
      }

      @Override
      public final void onShoutcastInfo( ShoutcastInfo info ) {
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
