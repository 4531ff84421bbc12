/*
 * Keeps an ordered track list with a movable cursor and the shuffle and repeat rules that move it,
 * stores it as JSON in app-private files, and builds it from parallel resource arrays.
 * PlaylistBuilder collects AudioItems, turning each PLAYLIST entry into tracks read from an M3U or
 * text list over HTTP, and build() stamps the current time into a new Playlist.
 * PlaylistLoader.save writes the JSON from toJson, and load parses it back through fromJson, which
 * derives the folder again from the storage key. The loader records its progress in a LoaderState,
 * and its finish step leaves a CANCELLED state in place.
 */
package com.mivorio.dev686881.app884088;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of tracks with a cursor (the current index, -1 for none). */
public class Playlist {

    /**
     * SHUFFLE makes advance() reshuffle when it wraps and lets shuffle() reorder; SEQUENTIAL keeps
     * the built order.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * previous() and advance() only test for OFF, so ONE_TRACK and ALL_TRACKS both wrap the cursor
     * here.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum AdvanceReason { MANUAL }

    enum ExpandMode { AUTOMATIC }

    /**
     * A null id makes isSamePlaylist false, even against the same object.
     */
    String id;
    String storageKey;
    /** Asset sub-folder: the storage key's first segment. */
    String folder;
    String title, description, author, imageUrl, link, album, genre, baseType;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistAdapter reads this to highlight rows; it is not written to JSON, so a loaded
     * playlist starts Stopped.
     */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the tracks were built (epoch ms); kept through saves for the managers' age check. */
    long timestamp;

    /**
     * shuffle() and advance() reorder this list in place, so an index only holds for the current
     * order.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex does no range check; getCurrentItem gives null for any value outside the
     * list, -1 included.
     */
    private int currentIndex = -1;

    static void invalidateCache() {
    }

    /** True when a track type (or, for an unknown type, its file) names a remote playlist to expand. */
    static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        // The loop runs over the types; when files is shorter, Source.of receives null as the
        // file.
        String[] types = context.getResources().getStringArray(trackTypesArrayRes);
        String[] files = context.getResources().getStringArray(trackFilesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.Source.of(types[i], i < files.length ? files[i] : null) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    AudioItem getItem(int i) {
        // Any index out of range, negative or too large, gives null instead of throwing.
        return isValidIndex(i) ? items.get(i) : null;
    }

    String getItemUrl(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    void setCurrentIndex(int i) {
        currentIndex = i;
    }

    boolean isIndexCurrent(int i) {
        return i == currentIndex;
    }

    /** Steps back; before the first track it wraps to the last unless repeat is OFF (then it stays on the first). */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Example with 5 tracks: from index 0, or from -1 (which is not above 0), OFF stays at 0
        // and the other modes go to 4.
        currentIndex = currentIndex > 0 ? currentIndex - 1
                : (repeatMode == RepeatMode.OFF ? 0 : items.size() - 1);
    }

    /**
     * Steps forward. A manual step leaves the track even under ONE_TRACK. Past the last track it
     * ends (-1) when repeat is OFF, else wraps to the first, reshuffling first in SHUFFLE mode.
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Example with 3 tracks at index 2: OFF gives -1 and the other modes give 0. From -1 this
        // branch moves to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.OFF) {
            currentIndex = -1;
        } else {
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The list is reshuffled before the cursor resets, so the new round starts on a
                // random track.
                Collections.shuffle(items);
            }
            currentIndex = 0;
        }
    }

    /** In SHUFFLE mode puts the tracks in random order; the current track stays current. */
    void shuffle() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The item is taken before shuffling so its new position can be found. List.indexOf
            // uses equals, so with equal duplicates the first match becomes current. With no
            // current item, indexOf(null) gives -1 when the list holds no null.
            AudioItem current = getCurrentItem();
            Collections.shuffle(items);
            currentIndex = items.indexOf(current);
        }
    }

    int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, so indexOfUrl(null) gives -1.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    boolean isSameAs(Object o) {
        return this == o;
    }

    /**
     * Tracks are compared pair by pair in order, so the same tracks in another order do not count
     * as the same.
     */
    boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Example: "news/daily" gives "news"; a key with no slash is returned whole, and null stays
     * null.
     */
    private static String folderOf(String key) {
        int slash = key == null ? -1 : key.indexOf('/');
        return slash < 0 ? key : key.substring(0, slash);
    }

    /**
     * JSONObject.put leaves out a key whose value is null, and optString(..., null) reads it back
     * as null. currentIndex and playbackState are not written, so a reload has no current track.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("id", id).put("storageKey", storageKey).put("title", title)
                .put("description", description).put("author", author).put("imageUrl", imageUrl)
                .put("link", link).put("album", album).put("genre", genre).put("baseType", baseType)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("timestamp", timestamp);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("source", item.source.name())
                    .put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        return json.put("items", array);
    }

    /**
     * shuffleMode, repeatMode, timestamp, items, and each item's url and source are required. A
     * missing key throws JSONException, and an unknown enum name makes valueOf throw
     * IllegalArgumentException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.storageKey = json.optString("storageKey", null);
        // The folder is not stored; it is derived again from the storage key.
        p.folder = folderOf(p.storageKey);
        p.title = json.optString("title", null);
        p.description = json.optString("description", null);
        p.author = json.optString("author", null);
        p.imageUrl = json.optString("imageUrl", null);
        p.link = json.optString("link", null);
        p.album = json.optString("album", null);
        p.genre = json.optString("genre", null);
        p.baseType = json.optString("baseType", null);
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.timestamp = json.getLong("timestamp");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                    o.optString("description", null), AudioItem.Source.valueOf(o.getString("source")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            p.items.add(item);
        }
        return p;
    }

    /** Reads and writes a playlist as JSON in app-private storage. */
    static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED written from another thread is seen by the read loop in
         * load.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** The loaded playlist's build time (epoch ms). */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
        void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does nothing and keeps its playlist.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                Reader in = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[4096];
                    // Cancellation is checked before each read, so a cancel stops reading within
                    // one chunk; the partial text is then thrown away by the check below.
                    for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                // The parsed playlist replaces any playlist that was given to the constructor.
                playlist = fromJson(new JSONObject(text.toString()));
                timestamp = playlist.timestamp;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        void save(Context context, String filename) throws IOException {
            // save has no cancel check and sets RUNNING even over CANCELLED; the write then ends
            // DONE or FAILED.
            state = LoaderState.RUNNING;
            try {
                // MODE_PRIVATE replaces any earlier file of that name.
                Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    // Needs a playlist from the constructor or an earlier load; the no-argument
                    // constructor leaves it null.
                    out.write(playlist.toJson().toString());
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Keeps CANCELLED so that a cancel made during a load or save is not hidden by a later
         * DONE or FAILED.
         */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Makes a playlist from parallel track arrays. A PLAYLIST entry is an M3U or plain-text list
     * read over HTTP: one URL per line (relative ones resolved against the list), "#EXTINF:secs,Title"
     * titles the next URL, other '#' lines are skipped; its URLs become REMOTE tracks.
     */
    static class PlaylistBuilder {

        String storageKey;
        String playlistId;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String title, description, author, imageUrl, link, album, genre, baseType;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * RUNNING once addTracks starts, then DONE or FAILED when build() runs.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * volatile because cancel() may be called from another thread while the add loops run.
         */
        private volatile boolean cancelled;
        /**
         * Once set, it stays set: later entries are skipped and build() returns null.
         */
        private boolean failed;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * The four arrays are parallel by index, and the files array sets the count.
         */
        PlaylistBuilder withResources(Context context, int filesArr, int titlesArr, int descriptionsArr, int typesArr) {
            return addTracks(context.getResources().getStringArray(filesArr),
                    context.getResources().getStringArray(titlesArr),
                    context.getResources().getStringArray(descriptionsArr),
                    context.getResources().getStringArray(typesArr));
        }

        /** Runs on a worker thread when an entry is a remote playlist; a list that can't be read fails the build. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // The loop stops early on a cancel or on the first list that cannot be read; tracks
            // added before that stay in items.
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                // A missing title or description becomes an empty string; a missing type goes to
                // Source.of as null, together with the file.
                String itemTitle = i < titles.length ? titles[i] : "";
                String itemDescription = i < descriptions.length ? descriptions[i] : "";
                AudioItem.Source source = AudioItem.Source.of(i < types.length ? types[i] : null, files[i]);
                if (source != AudioItem.Source.PLAYLIST) {
                    items.add(new AudioItem(files[i], itemTitle, itemDescription, source));
                } else {
                    try {
                        // A remote list's tracks are added at this entry's place, in order, with
                        // this entry's description; the entry's title is not used.
                        addRemoteList(files[i], itemDescription);
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
            }
            return this;
        }

        private void addRemoteList(String listUrl, String itemDescription) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // Timeouts of 15 seconds for connecting and for each read limit how long a silent
            // server can hold the worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                String name = null;
                // Cancellation is checked once per line, and the lines read before it stay added.
                while (!cancelled && (line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Example: "#EXTINF:123,Artist - Song" gives the name "Artist - Song".
                        // With no comma, indexOf gives -1 and the whole line is kept.
                        name = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line such as "b.mp3" replaces the last path segment of the
                        // list's URL; an absolute URL is kept as it is.
                        String url = new URL(base, line).toString();
                        // With no #EXTINF title, the last path segment of the URL becomes the
                        // title.
                        items.add(new AudioItem(url, name != null ? name : url.substring(url.lastIndexOf('/') + 1),
                                itemDescription, AudioItem.Source.REMOTE));
                        // Cleared so that a title names only the next URL.
                        name = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** Null when cancelled or when a remote list could not be read. */
        Playlist build() {
            // The state is set before the early return, so callers see the outcome even when they
            // get null; a cancel alone gives DONE with a null result.
            state = failed ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.DONE;
            if (cancelled || failed) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = playlistId;
            p.storageKey = storageKey;
            p.folder = folderOf(storageKey);
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.title = title;
            p.description = description;
            p.author = author;
            p.imageUrl = imageUrl;
            p.link = link;
            p.album = album;
            p.genre = genre;
            p.baseType = baseType;
            // The builder's tracks are copied into the playlist's own list, so later additions to
            // the builder do not reach it.
            p.items.addAll(items);
            p.timestamp = System.currentTimeMillis();
            return p;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
