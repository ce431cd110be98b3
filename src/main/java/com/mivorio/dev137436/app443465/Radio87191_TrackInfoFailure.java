/*
 * A Runnable that ends a failed track-info request by closing dialog 3 and showing a long toast
 * saying track info is unavailable.
 */
package com.mivorio.dev137436.app443465;

import android.widget.Toast;

final class Radio87191_TrackInfoFailure implements Runnable {
      final Radio87191 radio;

       Radio87191_TrackInfoFailure( Radio87191 radio ) {
             this.radio = radio;
      }

      @Override
      public final void run() {
            // Failure path: no track fields change, only dialog 3 closes.
            this.radio.removeDialog( 3 );
            // The radio activity serves as the toast's context.
            Toast.makeText( this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
      }
}
