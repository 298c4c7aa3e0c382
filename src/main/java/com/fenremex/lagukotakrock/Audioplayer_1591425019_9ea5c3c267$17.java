package com.fenremex.lagukotakrock;

/**
 * Fills the outer's info fields from the returned track info, then shows dialog 2.
 */
final class Audioplayer_1591425019_9ea5c3c267$17 implements TrackInfoListener {
   final Audioplayer_1591425019_9ea5c3c267 outer;
   final AudioItem item;
   Audioplayer_1591425019_9ea5c3c267$17(Audioplayer_1591425019_9ea5c3c267 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audioplayer_1591425019_9ea5c3c267.access$5300(this.outer);
      this.outer.infoFileName = this.item.fileName;
      // A null trackInfo gives blank fields, so the values of the previous item are not shown.
      if (trackInfo != null) {
         this.outer.infoTitle = trackInfo.title;
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
      } else {
         this.outer.infoTitle = "";
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
      }
      // The comment is always cleared, whatever trackInfo holds.
      this.outer.infoComment = "";
      this.outer.infoType = this.item.type;
      Audioplayer_1591425019_9ea5c3c267.access$5100(this.outer);
      this.outer.infoDialogRequested = true;
      Audioplayer_1591425019_9ea5c3c267.access$5500(this.outer);
      // Every info field is set before the dialog is shown.
      this.outer.showDialog(2);
   }
}
