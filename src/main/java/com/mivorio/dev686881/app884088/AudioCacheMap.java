package com.mivorio.dev686881.app884088;

import android.os.Environment;
import android.webkit.URLUtil;

import com.mivorio.dev686881.app884088.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records by URI. Every change is reported to the status listener, so the service can
 * count it for saving. Methods synchronize on the map: the saver reads it on its own thread.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    final Map<String, CacheItem> items = new LinkedHashMap<>();
    StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, boolean changed) {
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, getStatus(key));
        }
    }

    void setStatus(String key, CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = (item.state != state);
            item.state = state;
        }
        changed(key, changed);
    }

    void setDownloaded(String key, boolean downloaded) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = (item.downloaded != downloaded);
            item.downloaded = downloaded;
        }
        changed(key, changed);
    }

    void setProgress(String key, int progress) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = (item.progress != progress);
            item.progress = progress;
        }
        changed(key, changed);
    }

    void setFileName(String key, String fileName) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = !fileName.equals(item.fileName);
            item.fileName = fileName;
        }
        changed(key, changed);
    }

    /**
     * Takes in all records of other, whose record wins on the same URI. When the winner names
     * another file, the loser's downloaded file is deleted.
     */
    void merge(AudioCacheMap other) {
        synchronized (this) {
            synchronized (other) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    CacheItem old = items.put(entry.getKey(), entry.getValue());
                    String name = entry.getValue().fileName;
                    if ((old != null) && old.downloaded && (old.fileName.length() > 0) && (name.length() > 0)
                            && !old.fileName.equals(name)) {
                        deleteOrphan(entry.getKey(), getDirectory() + "/" + old.fileName);
                    }
                }
            }
        }
    }

    private void deleteOrphan(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, path, success);
                }
            }
        }).execute(path);
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
    }

    /**
     * The name the URL suggests, numbered when another record or a file of no record has it. The
     * URI's own earlier file is reused.
     */
    synchronized String createFileName(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String stem = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        for (int i = 1; isTaken(key, name); i++) {
            name = stem + "-" + i + extension;
        }
        return name;
    }

    private boolean isTaken(String key, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().fileName)) {
                return !entry.getKey().equals(key);
            }
        }
        return new File(getDirectory(), name).exists();
    }

    /**
     * The full path of a URI's file, "" when it has none. A value that is no URI of the map is
     * taken as a stored name: an absolute path stays, a bare name resolves in the directory.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : key;
        if ((name == null) || (name.length() == 0) || ((item == null) && name.contains("://"))) {
            return "";
        }
        return name.startsWith("/") ? name : getDirectory() + "/" + name;
    }
}
