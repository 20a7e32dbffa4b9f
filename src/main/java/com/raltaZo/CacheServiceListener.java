/*
 * Declares a callback that is told when a cached URI's download state changes.
 */
package com.raltaZo;

public interface CacheServiceListener {

    interface CacheStatusCallback {
        void onStatusChanged(String uri, CacheItem.State state);
    }
}
