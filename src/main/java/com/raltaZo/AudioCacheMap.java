/*
 * Keeps a CacheItem record per URI in an access-ordered LinkedHashMap bounded by size. Every write
 * goes through entry and put, which evict the least recently used entries past the bound and pass
 * their files to drop for deletion. State changes are reported to statusCallback after the lock is
 * released, and only when the state differs from the old one. Both listeners are transient, so a
 * map read back from a file has neither until they are set again.
 */
package com.raltaZo;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps a URI to its CacheItem, holding at most its size: past it the least recently used entry is
 * dropped, and its file deleted. Saved by Java serialization, which the saver does on its worker
 * thread while the main thread changes the map, so every access holds the map's lock.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDelete(String fromUri, String toPath, boolean success);
    }

    /**
     * With size 0, each put evicts the entry it has just added, so EMPTY keeps no entries and its
     * getters return CacheItem.empty().
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public transient DeleteListener deleteListener;
    public transient CacheServiceListener.CacheStatusCallback statusCallback;

    private final int size;
    // In access order, least recently used first.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as an access, so unlike isCached and getItem this leaves the
     * eviction order unchanged.
     */
    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.flag;
    }

    /**
     * A lookup moves the entry to the most recent end; a missing URI yields CacheItem.empty()
     * without adding an entry.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    public CacheItem.State getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setFilePath(String uri, String filePath) {
        entry(uri).filePath = filePath;
    }

    public synchronized void setFlag(String uri, boolean flag) {
        entry(uri).flag = flag;
    }

    public synchronized void setValue(String uri, int value) {
        entry(uri).value = value;
    }

    public void setState(String uri, CacheItem.State state) {
        CacheItem.State old;
        synchronized (this) {
            CacheItem item = entry(uri);
            old = item.state;
            item.state = state;
        }
        reportState(uri, old, state);
    }

    public void setValueAndState(String uri, int value, CacheItem.State state) {
        CacheItem.State old;
        synchronized (this) {
            CacheItem item = entry(uri);
            item.value = value;
            old = item.state;
            item.state = state;
        }
        reportState(uri, old, state);
    }

    private void reportState(String uri, CacheItem.State old, CacheItem.State state) {
        CacheServiceListener.CacheStatusCallback callback = statusCallback;
        // Reading the field once means a concurrent change to statusCallback cannot null it
        // between the check and the call.
        if (old != state && callback != null) callback.onStatusChanged(uri, state);
    }

    /** Other's entries overwrite this map's. */
    public void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under its lock and then put under this one, so the two locks
        // are never held together; the CacheItem objects themselves end up shared by both maps.
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Each put can evict. Merging five entries A to E into a full map of size 3 leaves
            // only C, D and E, and deletes the files of everything that was dropped.
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) put(e.getKey(), e.getValue());
        }
    }

    /** A file name unique to the URI that keeps its base name. */
    public String getFileName(String uri) {
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + "_" + AudioCacheService.getBaseName(uri);
    }

    public String createFilePath(String uri) {
        return getCacheDirectory() + "/" + getFileName(uri);
    }

    /** The map is made without a Context: the app's cache folder is the JVM's temporary one. */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Example with size 3 and order B, C, A: putting D gives B, C, A, D, so B is removed
        // through the iterator and its file is deleted.
        while (items.size() > size && eldest.hasNext()) {
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            drop(dropped.getKey(), dropped.getValue().filePath);
        }
    }

    private void drop(String uri, String path) {
        File file = new File(path);
        // Nothing is deleted or reported for an entry with an empty path or whose file is already
        // gone.
        if (path.isEmpty() || !file.exists()) return;
        boolean deleted = file.delete();
        if (deleteListener != null) deleteListener.onDelete(uri, path, deleted);
    }

    /**
     * Holding the lock during default serialization keeps other threads from changing items while
     * the saver writes the map.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
