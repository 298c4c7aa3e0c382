/*
 * Declares what a client bound to the cache service can do: work on whole downloads and cache
 * files, and read or change one cache item by its key.
 */
package com.fenremex.lagukotakrock;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService makes (see ServiceBinder).
 */
public interface AudioCacheApi {
    void activateFile(String fileName);
    /**
     * Fetcher reads false as the download not being queued and reports -3 to its listener.
     */
    boolean downloadFile(String uri);
    boolean queueDownload(String uri, boolean forceReload, boolean autoPlay, PendingIntent autoPlayIntent);
    void cancelDownload(String uri);
    boolean deleteItem(String uri);
    void requestMergeAndDelete(String fileName);

    String getCacheDirectory();
    CacheItem getCacheItem(String key);
    boolean containsItem(String key);
    boolean isItemCached(String key);
    String getItemLocation(String key);
    String getItemPath(String key);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemProgress(String key, int progress);
    void setItemPersisted(String key, boolean persisted);
    void setItemProgressAndStatus(String key, int progress, CacheItem.Status status);
}
