/*
 * Uses Android's MediaMetadataRetriever to read the title, artist and album tags of a local file
 * into an immutable value.
 */
package com.fenremex.lagukotakrock;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track's audio file.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;

    TrackInfo(String title, String artist, String album) {
        this.title = title;
        this.artist = artist;
        this.album = album;
    }

    // Reads the tags of a local audio file: null when it has none, an exception when it can't be read
    public static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource throws IllegalArgumentException for a path it can't open. The finally
            // block still releases the retriever.
            retriever.setDataSource(path);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // A file with any one of the three tags gets a TrackInfo, and the missing tags stay
            // null in it.
            return title == null && artist == null && album == null ? null : new TrackInfo(title, artist, album);
        } finally {
            retriever.release();
        }
    }
}
