package com.fenremex.lagukotakrock;

import android.widget.Toast;

final class Audioplayer_1591425019_9ea5c3c267$19 implements Runnable {
   final Audioplayer_1591425019_9ea5c3c267 outer;
   Audioplayer_1591425019_9ea5c3c267$19(Audioplayer_1591425019_9ea5c3c267 outer) {
      this.outer = outer;
   }
   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // The literal 1 is Toast.LENGTH_LONG. This is shown after dialog 3 is removed.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
