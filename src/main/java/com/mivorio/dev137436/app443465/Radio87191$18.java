package com.mivorio.dev137436.app443465;

import android.widget.Toast;

final class Radio87191$18 implements Runnable {
      final Radio87191 radio;

       Radio87191$18( Radio87191 this$0 ) {
             this.radio = this$0;
      }

      @Override
      public final void run() {
            // Failure path: no track fields change, only dialog 3 closes.
            this.radio.removeDialog( 3 );
            Toast.makeText( this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
      }
}
