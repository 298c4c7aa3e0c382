package com.fenremex.lagukotakrock;

/**
 * Shows dialog 2 with only the item's filename and type; the other fields are blanked.
 */
final class Audioplayer_1591425019_9ea5c3c267$18 implements Runnable {
   final Audioplayer_1591425019_9ea5c3c267 outer;
   final AudioItem item;
   Audioplayer_1591425019_9ea5c3c267$18(Audioplayer_1591425019_9ea5c3c267 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }
   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1591425019_9ea5c3c267.access$5300(this.outer);
      Audioplayer_1591425019_9ea5c3c267.access$5500(this.outer);
      // The fields are reset so that the values of a previously shown item don't appear.
      this.outer.infoFileName = this.item.fileName;
      this.outer.infoTitle = "";
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoComment = "";
      this.outer.infoType = this.item.type;
      Audioplayer_1591425019_9ea5c3c267.access$5100(this.outer);
      this.outer.infoDialogRequested = true;
      // Shown only after every info field is set.
      this.outer.showDialog(2);
   }
}
