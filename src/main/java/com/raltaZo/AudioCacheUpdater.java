/*
 * Handles SET_DOWNLOADED on the worker thread. It marks KEY as downloaded at PATH in the
 * AudioCacheMap for AUDIO_CACHE_FILENAME and writes that map back to the file. The map is the one
 * AudioCacheService has registered under that name; if there is none, it is read from the file,
 * and if no file exists, a new map of the default size is made. The broadcast is SAVED, carrying
 * the path and the autoplay extras, or ERROR; both carry KEY.
 */
package com.raltaZo;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in the saved cache of AUDIO_CACHE_FILENAME, a file
 * that is no longer the cache service's current one, then broadcasts SAVED or ERROR. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Entering the foreground before super queues the intent meets the startForegroundService
        // requirement.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here, with no broadcast.
        if (!"com.raltaZo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.raltaZo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.raltaZo.extra.KEY");
        String path = intent.getStringExtra("com.raltaZo.extra.PATH");
        // ERROR is the default; the action switches to SAVED only after writeMap has returned.
        Intent broadcast = new Intent("com.raltaZo.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Each setter creates the entry when it is absent and can evict the map's oldest
            // entry. A map read from the file has no status callback, so setState reports nothing
            // for it.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            broadcast.setAction("com.raltaZo.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.raltaZo.extra.PATH", path);
            broadcast.putExtra("com.raltaZo.extra.AUTOPLAY", intent.getBooleanExtra("com.raltaZo.extra.AUTOPLAY", false));
            broadcast.putExtra("com.raltaZo.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.raltaZo.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.raltaZo.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
