package com.raltaZo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service that provides access to an AudioCacheMap.
 */

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements CacheServiceListener
{
    private String currentFileName = ""; // cache is for the current file, set in setCurrentFile()

    // Times are in milliseconds since the epoch. A save is needed when lastActivityTime is later
    // than lastSaveTime.
    private long lastSaveTime;
    private long lastActivityTime;
    // When the save in progress began: on SAVED it becomes lastSaveTime, so that activity during
    // the save still counts as unsaved.
    private long saveStartTime;
    // Names of the save and load in progress, "" when none once onCreate has run.
    private String savingFileName;
    private String loadingFileName;
    private String pendingLoadFileName = "";

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private Set<String> pendingDownloads; // URIs of files being downloaded, to track when all are complete
    // Number of downloads holding the foreground notification. finishDownload clamps it at 0.
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    // Shared by all instances and keyed by file name.
    private static Map<String, AudioCacheMap> cacheRegistry;

    private CacheServiceListener.CacheStatusCallback externalListener;

    // Reports the outcome of deletions made by the map itself.
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    private CacheStatusCallback statusListener = new CacheStatusCallback() {
        @Override
        public final void onStatusChanged(String filePath, CacheItem.State newState) {
            // Every status change counts as activity, so the next save-if-changed writes the map.
            // Each change is broadcast locally and forwarded to externalListener if one is set.
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.raltaZo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.raltaZo.extra.STATUS", newState.name());
            intent.putExtra("com.raltaZo.extra.FILE", filePath);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) externalListener.onStatusChanged(filePath, newState);
        }
    };

    @Override
	public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since a null action throws here. START and
        // SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.raltaZo.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.raltaZo.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.raltaZo.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If that is empty too,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
            // With ONLY_IF_CHANGED, the save is skipped unless there was activity after the last
            // completed save.
            if (!intent.getBooleanExtra("com.raltaZo.extra.ONLY_IF_CHANGED", false) || isSaveNeeded())
                saveCache(filename);
        } else if (action.equals("com.raltaZo.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.raltaZo.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) filename = currentFileName;
            startLoader(filename);
        } else if (action.equals("com.raltaZo.AudioCache.action.SET_ITEM")) {
            // no-op
        } else if (action.equals("com.raltaZo.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.raltaZo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.raltaZo.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.raltaZo.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.raltaZo.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.raltaZo.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.raltaZo.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // The system does not recreate the service after killing it unless start requests are
        // still pending.
        return START_NOT_STICKY;
    }

    private void startDownloadForeground(Notification notification) {
        activeDownloadCount++;
        // All downloads share one notification id, so repeated calls replace the same
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Both times start at 0, so nothing counts as changed until a status change or a load sets
    // lastActivityTime. A save that is cancelled or fails leaves lastSaveTime unchanged, so the
    // map still counts as changed.
    private boolean isSaveNeeded() { return lastActivityTime > lastSaveTime; }

    /**
     * Save the cache for the current file, if modifications have been made to it.
     */
    private void saveCurrentIfChanged() {
        if (isSaveNeeded()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Save the cache to disk for the named file using a background AudioCacheSaver.
     * This method is called by the ACTION_SAVE_CACHE handler.
     * @param filename the current filename
     */
    private void saveCache(@SuppressWarnings("SameParameterValue") String filename) {
        startSaver(filename, cache);
    }

    /**
     * Save the AudioCacheMap to disk for the named file using a background AudioCacheSaver.
     * @param filename the filename
     * @param mapToSave the AudioCacheMap to save. It is registered before saving.
     */
    private void startSaver(String filename, AudioCacheMap mapToSave) {
        if (filename == null || filename.length() == 0) return;
        if (mapToSave == null) return;
        // A save already running for this file is not started twice. AudioCacheSaverReceiver
        // clears savingFileName when the save reports SAVED, CANCELLED or ERROR.
        if (filename.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Only the file name travels in the intent. Registering the map first makes it reachable
        // through findMap under that name.
        registerMap(filename, mapToSave);
        intent.putExtra("com.raltaZo.extra.FILENAME", filename);

        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Load this map from the named file if necessary.
     * @param filename the filename
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() == 0) return;
        // Same guard as in startSaver. AudioCacheLoaderReceiver clears loadingFileName.
        if (filename.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.raltaZo.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);

        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Register a map in the global cache registry, creating the registry if needed.
     * @param filename the file name
     * @param mapToRegister the map to register or un-register (if null)
     */
    public static void registerMap(String filename, AudioCacheMap mapToRegister) {
        if (filename == null || filename.length() == 0) return;

        // The registry is static and created lazily, so it is shared by every instance of the
        // service and outlives onDestroy. A null map removes the entry.
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<>();
        if (cacheRegistry == null) return;

        if (mapToRegister != null) {
            cacheRegistry.put(filename, mapToRegister);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Find a previously registered map for a specific file, in the cache registry.
     * @param filename the file name
     * @return the registered AudioCacheMap, or null if the filename is null or empty, or the
     * AudioCacheMap was not registered, or a cache registry has not been created yet
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename == null || filename.length() == 0) return null;
        if (cacheRegistry == null) return null;
        return cacheRegistry.get(filename);
    }

    /**
     * Unless the named file was marked as not found or is the current file, start a loader that
     * loads it for merging into the current map and deletion.
     * @param filename the filename to load
     */
    @SuppressWarnings("unused")
    public final void loadAndMerge(String filename) {
        // filename must not be null. A file recorded by markNotFound is skipped, which stops
        // repeated loads of a file whose stored copy is gone.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    notFound = sharedPref.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.raltaZo.extra.FILENAME", filename);
                intent.putExtra("com.raltaZo.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Set the current file of this service, without saving previous data. This method is called by
     * '.selectFile' and when a load of the current file is complete.
     * @param filePath the new filename
     * @param loadNew true if current values should be kept: merged into an already registered map,
     * or else registered under the new name themselves
     */
    private void setCurrentFile(String filePath, boolean loadNew) {
        /*
        Look for an existing map in the cache registry. Otherwise register the current map (with
        loadNew) or a new one under the filename and tell the loader to load this file.
        */

        AudioCacheMap map = findMap(filePath);
        if (map == null) {
            if (!loadNew) cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusCallback = statusListener;
            registerMap(filePath, cache);
            startLoader(filePath);
        } else {
            // A registered map may have had its listeners cleared in onDestroy, or may never have
            // had them set. This service's listeners are therefore attached again before the map
            // becomes current.
            map.deleteListener = deleteListener;
            map.statusCallback = statusListener;
            // With loadNew, values held in the current map are merged into the registered one, so
            // they are not lost when it replaces the current map.
            if (loadNew && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFileName = filePath;
    }

    /**
     * Set the use of a specified file path. If a current cache map exists and a current file is set,
     * its values are registered and saved first. If no current file is set, the current values are
     * merged into the named file's map.
     *
     * @param filePath the filename to use for load/save
     */
    public final void selectFile(String filePath) {
        // filePath must not be null. An empty path is ignored.
        if (filePath.length() > 0) {
            if (cache != null) {
                if (filePath.equals(currentFileName)) return; // already set
                // If a file is already current, its map is registered and saved before switching,
                // even when unchanged, and its values are not carried into the new file's map.
                // With no current file, the unnamed map's values are merged into the new file's
                // map instead.
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerMap(currentFileName, cache);
                    saveCache(currentFileName);
                } else {
                    setCurrentFile(filePath, true);
                    return;
                }
            }
            setCurrentFile(filePath, false);
        }
    }

    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>(); // Pending set is null when empty
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void removePending(String fromUri) {
        // The set is dropped once it becomes empty, keeping the null-means-empty rule that
        // isPending relies on.
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    private void finishDownload() {
        activeDownloadCount--;
        // The count is clamped so that extra finish calls cannot drive it negative. A changed
        // cache is saved and the foreground notification removed only when the last download ends.
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Enqueue a download with FileDownloader, without overwriting an existing cached file.
     * @param fromUri the URI of the item to download, the key to the cache
     *
     * @return true if started or already cached, false if not started, not cached and cannot be cached
     */
    public final boolean enqueueDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused, so each progress update changes the same notification. The
        // channel id matches the channel created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Enqueue a download with FileDownloader, optionally ignoring an existing cached file.
     *
     * @param fromUri the URI of the item to download, the key to the cache
     * @param overwrite true if an existing cached file should not be used
     * @param autoPlay true if autoPlayIntent should be sent when the download is complete
     * @param autoPlayIntent the intent to send
     *
     * @return true if started or already cached, false if not started, not cached and cannot be cached
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A URI already in flight returns true without starting a second download and without
        // raising activeDownloadCount.
        if (isPending(fromUri)) return true;

        if (cache == null || fromUri == null || fromUri.length() == 0) return false;

        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getFilePath(fromUri);
            if (new File(toPath).exists()) {
                cache.setState(fromUri, CacheItem.State.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        if (!NetworkUtils.isConnected(this)) {
            return false;
        }

        // Only a download that starts raises activeDownloadCount and enters the foreground.
        // finishDownload lowers the count.
        startDownloadForeground(getNotificationBuilder()
                .setContentText("")
                .build());

        cache.setState(fromUri, CacheItem.State.QUEUED);
        new File(cache.getCacheDirectory()).mkdirs();
        // The new path is stored in the map first, and TO_PATH is then read back from the map.
        String toPath = cache.createFilePath(fromUri);
        cache.setFilePath(fromUri, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.raltaZo.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.raltaZo.extra.TO_PATH", cache.getFilePath(fromUri));
        downloadIntent.putExtra("com.raltaZo.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.raltaZo.extra.AUTOPLAY", autoPlay);
        // Tags the download with the current file. FileDownloaderReceiver compares this tag with
        // the current file when results arrive.
        downloadIntent.putExtra("com.raltaZo.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.raltaZo.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) downloadIntent.putExtra("com.raltaZo.extra.AUTOPLAY_INTENT", autoPlayIntent);
        downloadIntent.putExtra("com.raltaZo.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.raltaZo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(downloadIntent);
        // The URI is marked pending only after the downloader service has been started.
        // FileDownloaderReceiver also adds it on DOWNLOADING.
        addPending(fromUri);
        return true;
    }

    /**
     * Cancel a queued or running download.
     * @param fromUri the item to cancel
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.State currentState = cache.getState(fromUri);
            // Only queued or running downloads are cancelled. The pending entry and the foreground
            // count are released when the CANCELLED broadcast arrives.
            if (currentState == CacheItem.State.QUEUED || currentState == CacheItem.State.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.raltaZo.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.raltaZo.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.raltaZo.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.raltaZo.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete a cached file and set status to READY.
     * @param fromUri the URI of the item to delete from the cache
     *
     * @return true if the item is cached and the network is connected, false otherwise
     */
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false for no cache, an empty URI, no network connection or an uncached item.
        // Otherwise it returns true, even when the stored path is empty and nothing is deleted.
        if (cache == null || fromUri == null || fromUri.length() == 0) return false;

        if (!NetworkUtils.isConnected(this)) return false;

        if (!cache.isCached(fromUri)) return false;

        final String path = cache.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // Deletion runs in the background. The flag and state change only when it reports
                // success.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        if (success) {
                            cache.setFlag(fromUri, false);
                            cache.setState(fromUri, CacheItem.State.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // If the file is already gone, the entry is reset at once and no DELETED broadcast
                // is sent.
                cache.setFlag(fromUri, false);
                cache.setState(fromUri, CacheItem.State.READY);
            }
        }
        return true;
    }

    /**
     * Get the cache directory.
     * @return the directory path of the cache, or "" for no cache
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Get the file path for the specified uri.
     * @param fromUri the uri
     * @return the full path to a file in the cache corresponding to the specified uri, or "" for no cache.
     */
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    /**
     * Get the file name for a uri.
     * @param fromUri uri of the remote URL
     * @return the file name which would correspond to this uri in this cache
     */
    public final String getFileName(String fromUri) {
        return cache != null ? cache.getFileName(fromUri) : "";
    }

    /**
     * Get the CacheItem associated with the named file.
     * @param fromUri the uri
     * @return the CacheItem
     */
    public final CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * Does an entry for this uri exist?
     */
    public final boolean hasEntry(String fromUri) {
        return cache != null && cache.hasEntry(fromUri);
    }

    /**
     * Check if the uri is cached.
     * @param fromUri the name of the item
     * @return true if the item is cached, false if not
     */
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    /**
     * Set flag for a cached item.
     * @param fromUri the name of the item
     * @param value the value to set
     */
    public final void setFlag(String fromUri, boolean value) {
        if (cache != null) cache.setFlag(fromUri, value);
    }

    /**
     * Set value for a cached item.
     * @param fromUri the name of the item
     * @param value the value to set
     */
    public final void setValue(String fromUri, int value) {
        if (cache != null) cache.setValue(fromUri, value);
    }

    public final void setState(String fromUri, CacheItem.State state) {
        if (cache != null) cache.setState(fromUri, state);
    }

    public final void setValueAndState(String fromUri, int value, CacheItem.State state) {
        if (cache != null) cache.setValueAndState(fromUri, value, state);
    }

    /**
     * Get the file name part of a path, that is everything after the final / or \.
     * @param path the pathname
     * @return the basename of the path
     */
    static String getBaseName(String path) {
        // Example: "a/b/c.mp3" gives "c.mp3" and "a\\b.mp3" gives "b.mp3". A backslash is looked
        // for only when there is no forward slash, so "a/b\\c" gives "b\\c". Null gives "".
        if (path == null) return "";

        int slash = path.lastIndexOf('/');
        if (slash < 0) slash = path.lastIndexOf('\\');
        if (slash >= 0) return path.substring(slash + 1);
        return path;
    }

    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map, but without statusCallback. The
        // callback is therefore attached here in both cases.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusCallback = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.raltaZo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.raltaZo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.raltaZo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.raltaZo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.raltaZo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.raltaZo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.raltaZo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.raltaZo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFileName and loadingFileName start as "" from here on rather than null.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.raltaZo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.raltaZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.raltaZo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.raltaZo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.raltaZo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.raltaZo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.raltaZo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Called by the system when the service is no longer used and is being destroyed.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save below, so this instance never hears
        // that save's result.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (cache != null) {
            // The map can stay in the static registry after the service is gone. The listeners,
            // which refer to this service, are detached from it.
            cache.statusCallback = null;
            cache.deleteListener = null;
            cache = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true so onRebind() will be called when new clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.raltaZo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raltaZo.extra.FROM_URI", uri);
        intent.putExtra("com.raltaZo.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.raltaZo.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raltaZo.extra.FROM_URI", uri);
        intent.putExtra("com.raltaZo.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.raltaZo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raltaZo.extra.FILENAME", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.raltaZo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raltaZo.extra.FILENAME", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.raltaZo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raltaZo.extra.FROM_URI", uri);
        intent.putExtra("com.raltaZo.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.raltaZo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raltaZo.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filePath, String message) {
        Intent intent = new Intent();
        intent.setAction("com.raltaZo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.raltaZo.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.raltaZo.extra.FILE", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    static private void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref == null) return;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * If a map for the named file is registered, merge the current map into it and make it the
     * current map, registered under the current file name. The stored copy of the named file is
     * deleted, the file is marked as not found and it is unregistered.
     * @param filePath the file to merge with the current map and remove
     * @return true if a registered map was found and merged
     */
    private boolean mergeAndDelete(String filePath) {
        // Merging a file into itself is refused. Returns false when no map is registered under the
        // name.
        if (filePath == null || filePath.length() <= 0) return false;
        if (filePath.equals(currentFileName)) return false;

        AudioCacheMap mergeMap = findMap(filePath);
        if (mergeMap == null) return false;

        if (mergeMap != null) {
            mergeMap.deleteListener = deleteListener;
            mergeMap.statusCallback = statusListener;
            // The current map's values are merged into the loaded map, which then replaces the
            // current map and is registered under the current file name. When currentFileName is
            // empty, registerMap does nothing and the merged map stays unregistered.
            if (mergeMap != cache && cache != null) mergeMap.mergeFrom(cache);
            cache = mergeMap;
            registerMap(currentFileName, cache);
        }

        // getFileStreamPath resolves the name inside the app's private files directory and throws
        // IllegalArgumentException if the name contains a path separator, so filePath must be a
        // bare file name here.
        File existing = getFileStreamPath(filePath);
        String absolutePath = existing.getAbsolutePath();
        if (existing.exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean success) {
                    // nothing
                }
            });
            // The result of deleting the stored copy is ignored.
            deleteTask.execute(absolutePath);
        }
        // After merging, the named file is marked not found and unregistered, so it is neither
        // loaded nor found again.
        markNotFound(this, filePath);
        registerMap(filePath, null);
        return true;
    }

    private void startUpdater(String currentFileName, String fromUri, String toPath, Intent downloaderIntent) {
        // A missing file name, URI or path skips the update.
        if (currentFileName == null || currentFileName.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) return;

        Intent updaterIntent = new Intent("com.raltaZo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT, onto the updater
        // intent. The three puts below come after it, so they replace any same-named extras from
        // the downloader.
        if (downloaderIntent != null) updaterIntent.putExtras(downloaderIntent.getExtras());
        updaterIntent.putExtra("com.raltaZo.extra.AUDIO_CACHE_FILENAME", currentFileName);
        updaterIntent.putExtra("com.raltaZo.extra.KEY", fromUri);
        updaterIntent.putExtra("com.raltaZo.extra.PATH", toPath);

        ContextCompat.startForegroundService(this, updaterIntent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Called by the system on the main thread.
         * Override this method to receive broadcast intents.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String currentFileName = intent.getStringExtra("com.raltaZo.extra.AUDIO_CACHE_FILENAME");
            // Each download is tagged with the file that was current when it started. A result
            // arriving after selectFile switched files is not treated as current, and changes the
            // current map only if it has an entry for the URI.
            boolean forCurrentFile = currentFileName != null && currentFileName.equals(AudioCacheService.this.currentFileName);

            if ("com.raltaZo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.raltaZo.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (forCurrentFile || cache.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.raltaZo.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                    addPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.raltaZo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.raltaZo.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.raltaZo.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.raltaZo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.raltaZo.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (forCurrentFile || cache.hasEntry(fromUri)) {
                    String toPath = intent.getStringExtra("com.raltaZo.extra.TO_PATH");
                    cache.setFlag(fromUri, true);
                    cache.setState(fromUri, CacheItem.State.DOWNLOADED);
                    if (intent.getBooleanExtra("com.raltaZo.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.raltaZo.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing if there is a problem
                            }
                        }
                    }
                    // For the current file, finishDownload runs even when the URI was not pending.
                    // The clamp at zero in finishDownload absorbs the extra call.
                    boolean wasPending = forCurrentFile || isPending(fromUri);
                    removePending(fromUri);
                    broadcastDownloaded(fromUri, toPath);
                    if (wasPending) finishDownload();
                }
                // A download for another file also has that file's stored cache updated by
                // AudioCacheUpdater. The updater's SAVED, CANCELLED or ERROR broadcast then clears
                // the pending entry.
                if (!forCurrentFile) {
                    String toPath = intent.getStringExtra("com.raltaZo.extra.TO_PATH");
                    startUpdater(currentFileName, fromUri, toPath, intent);
                }
            } else if ("com.raltaZo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.raltaZo.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (forCurrentFile || cache.hasEntry(fromUri)) {
                    long progressBytes = intent.getLongExtra("com.raltaZo.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.raltaZo.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.raltaZo.extra.TO_PATH");
                    String toFile = toPath != null ? getBaseName(toPath) : "";

                    // The byte counts are cast to int, so a total above Integer.MAX_VALUE (about 2
                    // GiB) wraps. Example: 3,000,000 of 5,000,000 bytes shows the bar at 60
                    // percent.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFile)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.raltaZo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.raltaZo.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (forCurrentFile || cache.hasEntry(key)) {
                    cache.setState(key, CacheItem.State.CANCELLED);
                }
                // Released even when the service has switched files since the download began.
                if (forCurrentFile || isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            } else if ("com.raltaZo.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.raltaZo.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (forCurrentFile || cache.hasEntry(key)) {
                    cache.setState(key, CacheItem.State.ERROR);
                    // The downloader's message is forwarded in the ERROR_MESSAGE extra, with the URI
                    // in FILE. With no message, a generic error broadcast is sent.
                    String message = intent.getStringExtra("com.raltaZo.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.raltaZo.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.raltaZo.extra.ERROR_MESSAGE", message);
                        errorIntent.putExtra("com.raltaZo.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
                if (forCurrentFile || isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Called by the system on the main thread.
         * Override this method to receive broadcast intents.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filePath;

            if ("com.raltaZo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filePath = intent.getStringExtra("com.raltaZo.extra.FILENAME");
                // Results for any file other than the save in progress are ignored. Only SAVED
                // advances lastSaveTime.
                if (filePath != null && filePath.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.raltaZo.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.raltaZo.extra.FILENAME", filePath);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";

                    // A queued load starts only after the save has ended, whatever its outcome.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.raltaZo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filePath = intent.getStringExtra("com.raltaZo.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    broadcastCancelled(filePath);
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.raltaZo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filePath = intent.getStringExtra("com.raltaZo.extra.FILENAME");
                if (filePath != null && filePath.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Called by the system on the main thread.
         * Override this method to receive broadcast intents.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filePath;

            if ("com.raltaZo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filePath = intent.getStringExtra("com.raltaZo.extra.FILENAME");
                if (filePath != null && filePath.length() > 0) {
                    // Merge loads come from loadAndMerge and never set loadingFileName.
                    if (intent.getBooleanExtra("com.raltaZo.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filePath)) {
                            lastActivityTime = System.currentTimeMillis(); // ensure the loaded map is saved
                            broadcastLoaded(filePath);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored.
                        if (filePath.equals(currentFileName)) {
                            // loadNew merges the in-memory values into the map registered under
                            // this name. If none is registered, a new map is created instead.
                            setCurrentFile(filePath, true);
                            if (filePath.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastActivityTime = System.currentTimeMillis(); // ensure the loaded map is saved
                            broadcastLoaded(filePath);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.raltaZo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filePath = intent.getStringExtra("com.raltaZo.extra.FILENAME");
                if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastCancelled(filePath);
                    loadingFileName = "";
                }
            } else if ("com.raltaZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filePath = intent.getStringExtra("com.raltaZo.extra.FILENAME");
                if (intent.getBooleanExtra("com.raltaZo.extra.MERGE_AND_DELETE", false)) {
                    // Recording the file as not found stops loadAndMerge from requesting it again.
                    markNotFound(AudioCacheService.this, filePath);
                } else if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.raltaZo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filePath = intent.getStringExtra("com.raltaZo.extra.FILENAME");
                // Errors from merge loads are ignored.
                if (!intent.getBooleanExtra("com.raltaZo.extra.MERGE_AND_DELETE", false) && (filePath != null && filePath.equals(loadingFileName))) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Called by the system on the main thread.
         * Override this method to receive broadcast intents.
         *
         * @param context The Context in which the receiver is running.
         * @param intent  The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            String filePath;

            if ("com.raltaZo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.raltaZo.extra.KEY");
                if (key == null || key.length() <= 0) return;
                filePath = intent.getStringExtra("com.raltaZo.extra.PATH");
                if (intent.getBooleanExtra("com.raltaZo.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.raltaZo.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Do nothing if there is a problem
                        }
                    }
                }
                // DOWNLOADED is broadcast whether or not the key was pending. Only a pending key
                // releases the foreground count.
                boolean wasPending = isPending(key);
                if (wasPending) {
                    removePending(key);
                    broadcastDownloaded(key, filePath);
                    finishDownload();
                } else {
                    broadcastDownloaded(key, filePath);
                }
            } else if ("com.raltaZo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.raltaZo.extra.KEY");
                if (key == null || key.length() <= 0) return;
                // Cancel and error only release the pending entry, with no broadcast.
                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            } else if ("com.raltaZo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.raltaZo.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

}
