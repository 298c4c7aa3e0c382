/*
 * Callback that receives the tags read for one track.
 */
package com.fenremex.lagukotakrock;

public interface TrackInfoListener {
    // trackInfo is null when the file has no tags
    void onTrackInfo(TrackInfo trackInfo);
}
