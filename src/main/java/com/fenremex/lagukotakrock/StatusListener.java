/*
 * Callback that receives the new cache status for one URI.
 */
package com.fenremex.lagukotakrock;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
