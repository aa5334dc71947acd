/*
 * Callback that receives a cache entry's URI and its new status.
 */
package com.mivorio.dev900778.app1067547;

/**
 * Told of each change of a cache entry's status.
 */
interface StatusCallback {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
