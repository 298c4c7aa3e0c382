package com.fenremex.lagukotakrock;

/**
 * Load callback bound to one item.
 */
final class Audioplayer_1591425019_9ea5c3c267$16 implements Fetcher.LoadListener {
   final Audioplayer_1591425019_9ea5c3c267 outer;
   final AudioItem item;
   Audioplayer_1591425019_9ea5c3c267$16(Audioplayer_1591425019_9ea5c3c267 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }
   @Override
   public final void onLoaded(LoadResult result) {
      Audioplayer_1591425019_9ea5c3c267.access$3300(this.outer, this.item, result);
   }
   @Override
   public final void onResult(String filename, int resultCode) {
      // Only result codes -3 and -1 record the filename. Any other code leaves failedFileName
      // unchanged.
      if (resultCode == -3 || resultCode == -1) {
         this.outer.failedFileName = filename;
      }
   }
}
