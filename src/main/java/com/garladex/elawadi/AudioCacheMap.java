/*
 * Keeps per-url download records (file name, availability, status, size, play position) in an
 * access-ordered LinkedHashMap, so each get or put marks an entry as recently used and the size
 * bound evicts from the other end. Entries are created on first write through itemFor. read and
 * write turn a whole map into a JSON array in the app's private files and back, and merge folds
 * one map into another.
 */
package com.garladex.elawadi;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: at most maxSize entries keyed by url, the least recently used dropped first
 * (its file deleted and reported to deleteListener). Files live in one directory, set by
 * AudioCacheService.onCreate. Synchronized, because the cache-file services read and write maps
 * on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Told of each file removed by eviction, with the entry's url, the full path and whether the
     * deletion succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * Built with maxSize 0, so any entry itemFor adds to it is evicted again at once by
     * removeEldestEntry, and reads find nothing in it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Static, so every map, EMPTY included, builds its file paths from the same directory.
     */
    static String directory = "";

    /**
     * Public and read only when a deletion finishes, so a listener set after construction, as read
     * leaves it null, is still told.
     */
    public DeleteListener deleteListener;
    public AudioCacheCallbacks.StatusListener statusListener;
    /**
     * Access-ordered (third constructor argument true): get and put move an entry to the end, so
     * iteration runs from least to most recently used.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. Example: with maxSize 3, adding a fourth url drops
                // the entry touched longest ago.
                if (size() <= maxSize) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                // Only an entry with a downloaded file that has a name has anything to delete; the
                // entry leaves the map either way.
                if (item.available && item.fileName.length() > 0) {
                    // The path is fixed here from the current directory, before the deletion runs.
                    final String path = directory + "/" + item.fileName;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onFinished(boolean success) {
                            if (AudioCacheMap.this.deleteListener != null) {
                                AudioCacheMap.this.deleteListener.onDeleted(item.url, path, success);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    /** The entries of other replace those of this map under the same url. */
    public synchronized void merge(AudioCacheMap other) {
        // Both monitors are held, this map's first, so neither changes during the copy. The same
        // CacheItem objects then sit in both maps, and the merged entries count as most recently
        // used, which can evict older entries of this map.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String key) {
        // containsKey is not an access, so unlike isCached and getItem this leaves the eviction
        // order alone; a null key is simply absent.
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.available;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A missing or null key gives CacheItem.empty() instead of null, so callers read fields
        // without checks.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // A null position means only the status is compared and set.
        update(key, null, status);
    }

    /** Also sets the saved play position (ms). */
    public void setStatus(String key, int pos, CacheItem.Status status) {
        update(key, pos, status);
    }

    /**
     * Creates the entry if needed. The listener fires only on a real change (setting DOWNLOADED
     * twice reports once) and only after the lock is released.
     */
    private void update(String key, Integer pos, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemFor(key);
            changed = item.status != status || (pos != null && item.position != pos);
            item.status = status;
            if (pos != null) {
                item.position = pos;
            }
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Like every setter here, this creates the entry when the key has none.
     */
    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).available = downloaded;
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public String getDirectory() {
        return directory;
    }

    /** The last path segment of the url, made safe and unique in the directory and this map. */
    public synchronized String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null || name.length() == 0 ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // dot > 0 keeps a leading dot in the base, so '.mp3' has no extension and becomes '.mp3-1'
        // when taken.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // The counter goes onto the base, not onto the last attempt: 'My_Song.mp3', then
        // 'My_Song-1.mp3', then 'My_Song-2.mp3'.
        for (int n = 1; isTaken(key, name); n++) {
            name = base + "-" + n + ext;
        }
        return name;
    }

    /**
     * Runs under createFileName's lock. Another url's entry with this name blocks it, this url's
     * own entry does not, but any file already on disk does, this url's old file included.
     */
    private boolean isTaken(String key, String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName) && !item.url.equals(key)) {
                return true;
            }
        }
        return new File(directory, name).exists();
    }

    public synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** "" for a key without a file name. */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? directory + "/" + fileName : "";
    }

    /**
     * The caller holds the lock or owns the map, as read does. Adding an entry is an insertion, so
     * it may evict the eldest.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** Reads a map saved by write; FileNotFoundException when the file is missing. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Bounded by the current maximum: with maxSize 2 and three saved entries, the first in the
        // file is evicted while loading and its file deleted, with no listener to tell.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // A url listed twice updates the same entry, so its last object wins.
                CacheItem item = map.itemFor(object.getString("url"));
                item.fileName = object.getString("fileName");
                item.available = object.getBoolean("available");
                // An unknown status name or a missing field ends as IOException, which
                // AudioCacheLoader answers as ERROR.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.size = object.getInt("size");
                item.position = object.getInt("position");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** Writes the entries as a JSON array into the app's file filename. */
    synchronized void write(Context context, String filename) throws IOException {
        // The JSON is built before the file is opened, so a JSONException leaves the old file
        // untouched; openFileOutput with MODE_PRIVATE then replaces its content.
        JSONArray array = new JSONArray();
        try {
            // values() runs least recent first and read re-adds in array order, so the recency
            // order survives a save and reload.
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                              .put("url", item.url)
                              .put("fileName", item.fileName)
                              .put("available", item.available)
                              .put("status", item.status.name())
                              .put("size", item.size)
                              .put("position", item.position));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
