/*
 * Keeps the download and playback state of audio uris as an access-ordered LinkedHashMap of
 * CacheItem. It evicts the least recently used entry beyond capacity and deletes that entry's file
 * through FileDeleter. It reads and writes itself as a flat DataStream file. Entries are created
 * on demand by every setter through item(), and each setStatus is reported to statusListener.
 * Paths default to a name derived from the uri inside getDirectory(), which needs the static
 * context to be set first.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Cache entries keyed by uri, at most capacity of them: adding one more drops the least recently
 * used entry and deletes its downloaded file. Methods are synchronized, since the savers and the
 * list's sync task use a map off the main thread.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Has capacity 0, so an entry put into it is evicted right after the put.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Application context for getDirectory, set by AudioCacheService.onCreate.
     */
    static Context context;

    /**
     * Told about every setStatus call; null means no one is told.
     */
    StatusListener statusListener;
    FileDeleteListener fileDeleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
        // The true argument makes iteration follow access order, least recent first. Every get and
        // put therefore moves the entry to the most recent end, including the lookups in
        // getStatus, contains and the other readers.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With capacity 2, putting a third key evicts the least
                // recently touched one and deletes its file.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), getPath(eldest.getKey(), eldest.getValue()));
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // Deletion runs only for a file that exists; there is no callback when the file is already
        // gone.
        if (new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean result) {
                    // The listener is read when the result arrives, so it is the one set at that
                    // time that gets told.
                    FileDeleteListener listener = fileDeleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Every setter goes through here, so writing any field of an unknown key creates a new
        // entry, which may evict another.
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileName(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * A name unique to the uri: a hash of it, then the file name the uri suggests.
     */
    private static String fileName(String key) {
        // The hash is formatted as 8 hex digits, so a key whose hashCode is 255 gives "000000ff_"
        // followed by the name the uri suggests; negative hashes print as their 32-bit
        // two's-complement value.
        return String.format(Locale.US, "%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
    }

    synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        // Unknown keys report NONE.
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Every call is told to the statusListener, also one that sets the same status again: the
     * service stamps the map as changed on each, and so saves what was set along with it.
     */
    synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // Unknown keys report -1.
        return item != null ? item.progress : -1;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        // The progress is set before the status, so the listener sees the new progress.
        setStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    /**
     * True when the entry's file has been downloaded.
     */
    synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * True when there is an entry for the key, whatever its state.
     */
    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * The entry for the key, or CacheItem.empty() when there is none.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getPath(String key) {
        return getPath(key, items.get(key));
    }

    private String getPath(String key, CacheItem item) {
        // A recorded path wins; otherwise the file name is placed in the cache directory, and a
        // missing entry uses the name derived from the key.
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        return new File(getDirectory(), item != null ? item.fileName : fileName(key)).getPath();
    }

    /**
     * Records where the downloaded file of the entry is.
     */
    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        item.path = path;
        // The file name is taken from the recorded path, so getFileName matches where the file
        // really is.
        item.fileName = new File(path).getName();
    }

    /**
     * The temporary path recorded for the entry's download. UrlDownloader writes each transfer to
     * a temporary file of its own beside the file.
     */
    synchronized String getDownloadPath(String key) {
        return getPath(key) + ".tmp";
    }

    synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : fileName(key);
    }

    /**
     * The app's own podcast folder on external storage (internal storage when that is missing).
     */
    String getDirectory() {
        // getExternalFilesDir returns null when external storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
        }
        // The directory is created on every call, so callers can write into it straight away.
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Puts the entries of the other map into this one. The other map's entry wins for a key in
     * both.
     */
    synchronized void merge(AudioCacheMap other) {
        // Both maps are locked in a fixed order, this one first, then the other.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // The CacheItem objects are put as they are, so both maps hold the same objects
                // afterwards, and each put may evict an older entry of this map.
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the map to the app-private file, least recently used entry first.
     */
    synchronized void write(Context context, String file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)));
        try {
            // The format is a count followed by seven fields per entry; read must decode them in
            // exactly this order.
            out.writeInt(items.size());
            // Iteration follows access order, so the file lists entries from least to most
            // recently used.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeUTF(item.tempPath);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map written by write. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String file) throws IOException {
        // Entries are put in file order, which restores the recency order. A file with more
        // entries than AudioCacheService.capacity() evicts the earliest-read entries as it goes,
        // deleting their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.capacity(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                // An unknown status name throws IllegalArgumentException from valueOf, which read
                // does not catch.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                item.fileName = in.readUTF();
                item.path = in.readUTF();
                item.tempPath = in.readUTF();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
