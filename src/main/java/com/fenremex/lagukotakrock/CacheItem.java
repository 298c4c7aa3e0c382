/*
 * Mutable state of one cached track, with public fields that AudioCacheMap reads, writes and
 * saves; a new item is READY, at progress 0, not persisted, and has no path.
 */
package com.fenremex.lagukotakrock;

/**
 * One item of an audio cache, keyed by its source URI in AudioCacheMap.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path; // absolute path of the local file
    public Status status = Status.READY;
    public int progress;
    public boolean persisted; // the local file holds the whole download

    public static CacheItem empty() {
        return new CacheItem();
    }
}
