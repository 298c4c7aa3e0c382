/*
 * Holds one path, set by the constructor and never changed afterwards.
 */
package com.fenremex.lagukotakrock;

/**
 * What Fetcher hands back for a track: the local file that holds its audio.
 */
public class LoadResult {
    public final String path;

    public LoadResult(String path) {
        this.path = path;
    }
}
