/*
 * A Playlist takes its metadata from a Builder and a copy of its items; its current index starts
 * at -1 and its shuffle order starts unset. Builder fills the items from the resource arrays and
 * expands each playlist entry by reading an m3u file from the assets or a url, and its volatile
 * state lets another thread cancel the work. Storage writes a playlist to a private JSON file and
 * reads it back into a Builder, which the Playlist(Storage, Context) constructor turns into a
 * playlist. next and previous move the current index either in list order or through shuffleOrder,
 * which is rebuilt whenever its length no longer matches the list.
 */
package com.garladex.elawadi;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen's track list, shared with AudioService: its items, the current track, and the shuffle
 * and repeat modes that decide which track follows.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /** MANUAL: the user moved (always wraps). AUTOMATIC: a track ended (follows the repeat mode). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Read by Builder(id, legacy) for the assets; Builder(Context) sets it. */
    private static Context appContext;

    public String id;
    public String name;
    public String title;
    public String version;
    public long created;
    public Builder.Source source;
    public boolean legacy;
    public Type type;
    public String ownerClassName;
    public String folder;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public List<AudioItem> items;
    /**
     * Maps a play position to an item index; shuffled() rebuilds it when it is unset or when the
     * list length has changed.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, so readers go through
     * isValidIndex.
     */
    private int currentIndex = -1;

    private Playlist(Builder b) {
        id = b.id;
        name = b.name;
        title = b.title;
        version = b.version;
        created = b.created;
        source = b.source;
        legacy = b.legacy;
        type = b.type;
        ownerClassName = b.ownerClassName;
        folder = b.folder;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        // The list is copied, so later changes to the builder's list do not reach the playlist.
        items = new ArrayList<>(b.items);
    }

    /** The playlist that loader read from its file. */
    public Playlist(Storage loader, Context context) {
        // loaded is set only after load has parsed the whole file, so call this after a load that
        // returned normally; the context is not used.
        this(loader.loaded);
    }

    /** The playlist is shared by the screen and the service: touch it on the main thread only. */
    public static void checkState() {
        // A thread with no looper gets null here and fails as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /** An asset file's path: under the playlist's folder, when it has one. */
    static String assetPath(String folder, String file) {
        // Folder "audio" and file "a.mp3" give "audio/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + file : file;
    }

    /** True when the resource track list holds a playlist file, which expanding turns into tracks. */
    public static boolean isExpandable(Context context) {
        // Only the types array is read, and one playlist type is enough.
        for (String type : context.getResources().getStringArray(R.array.Audio149750_track_types)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        // A null list counts as empty, so every index check fails instead of throwing.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // The starting value -1 never counts as current.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same id and owner. */
    public boolean matches(Playlist other) {
        // Items, modes and the current index are not compared; two null ids match.
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(ownerClassName, other.ownerClassName);
    }

    /** A new random play order. */
    public void shuffle() {
        // Filling 0..size-1 and then permuting puts each item in the order exactly once; the
        // current track is not moved to the front.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Rebuilding when the length differs keeps shuffleOrder.get(pos) in range after items were
        // added or removed.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Moves to the following track (in shuffleOrder when shuffling) and returns its index. After
     * the last track a MANUAL move wraps; an AUTOMATIC one wraps for ALL_TRACKS and gives -1 for
     * OFF; ONE_TRACK keeps an AUTOMATIC advance on the current track.
     */
    public int next(AdvanceMode mode) {
        if (size() == 0) {
            return -1;
        }
        // With no valid current index the repeat is skipped, and the move starts from the first
        // position.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        boolean shuffled = shuffled();
        // With current -1, indexOf also gives -1, so pos becomes 0. With order [2,0,1] and current
        // 0, pos is 1 + 1 = 2, and the new current is 1.
        int pos = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + 1;
        if (pos >= size()) {
            // At the end, OFF stops with currentIndex unchanged; ALL_TRACKS, MANUAL, and ONE_TRACK
            // without a valid current index go back to position 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            pos = 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
        return currentIndex;
    }

    /** Moves to the track before (in shuffleOrder when shuffling), wrapping to the last. */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        boolean shuffled = shuffled();
        // With 3 tracks and current 0, pos is -1 and wraps to 2; from -1 it is -2 and also wraps
        // to the last position.
        int pos = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) - 1;
        if (pos < 0) {
            pos = size() - 1;
        }
        currentIndex = shuffled ? shuffleOrder.get(pos) : pos;
        return currentIndex;
    }

    /** Builds a playlist from the resource arrays, expanding the playlist files they name. */
    public static class Builder {
        public enum Source { RESOURCES }

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public String id;
        public String name;
        public String title;
        public String version;
        /**
         * Defaults to the time the builder was made; load replaces it with the saved value.
         */
        public long created = System.currentTimeMillis();
        public Source source = Source.RESOURCES;
        public boolean legacy;
        public Type type = Type.AUTOMATIC;
        public String ownerClassName;
        /**
         * load replaces this with null when the file has no folder.
         */
        public String folder = "audio";
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * volatile so a cancel() from another thread is seen by the loops in addTracks and
         * addPlaylistFile.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // This sets the static context that every later builder uses to open asset playlists;
            // this builder's id stays null.
            appContext = context.getApplicationContext();
        }

        /**
         * This does not set appContext, so expanding a local playlist file needs a
         * Builder(Context) made earlier.
         */
        public Builder(String id, boolean legacy) {
            this.id = id;
            this.legacy = legacy;
        }

        public void cancel() {
            // Checked before each entry and each m3u line; tracks added before the cancel stay in
            // the list.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces the tracks rather than appending to them.
            items.clear();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds a track per entry; an entry of type "playlist" adds the tracks of that .m3u file
         * (an asset under the folder, or a url). A file that can't be read fails the builder.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Every call starts as RUNNING, whatever state an earlier call left.
            state = State.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // The length of files sets the count; at() gives null where titles, descriptions
                // or types are shorter.
                AudioItem.Type itemType = AudioItem.Type.fromString(at(types, i));
                if (itemType != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), itemType));
                    continue;
                }
                try {
                    // The entry's description goes to every track in the file; the entry's title
                    // is not used.
                    addPlaylistFile(files[i], at(descriptions, i));
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // Stops at the first file that cannot be read; tracks added so far stay in the
                    // list, but build() now returns null.
                    state = State.FAILED;
                    return this;
                }
            }
            // A cancel during the loop leaves CANCELLED, and build() still makes a playlist from
            // the tracks added so far.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        /** m3u: each non-comment line is a track; a preceding #EXTINF gives its title. */
        private void addPlaylistFile(String file, String description) throws IOException {
            boolean remote = new AudioItem(file, null, null, null).isRemote();
            InputStream in = remote ? new URL(file).openStream()
                                    : appContext.getAssets().open(assetPath(folder, file));
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String line;
                String trackTitle = null;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        // The title is the text after the first comma, so "#EXTINF:123,Song" gives
                        // "Song"; with no comma indexOf gives -1, and the whole trimmed line is
                        // taken.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative entry in a remote list resolves against the list's url:
                        // "b.mp3" in a list at .../dir/list.m3u becomes .../dir/b.mp3. Local
                        // entries are kept as written.
                        String url = remote ? new URL(new URL(file), line).toString() : line;
                        items.add(new AudioItem(url, trackTitle != null ? trackTitle : line, description, AudioItem.Type.AUDIO));
                        // A title applies only to the next track line.
                        trackTitle = null;
                    }
                }
            }
            finally {
                reader.close();
            }
        }

        private static String at(String[] values, int i) {
            // Gives null for a missing array or for an index past its end.
            return values != null && i < values.length ? values[i] : null;
        }

        /** The playlist, or null when expanding failed. */
        public Playlist build() {
            // A CANCELLED builder still builds.
            return state == State.FAILED ? null : new Playlist(this);
        }
    }

    /** Loads and saves a playlist as JSON in the app's files, with the time it was saved. */
    public static class Storage {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Public and volatile, so another thread can set CANCELLED; load checks for it after
         * reading and again before finishing.
         */
        public volatile State state = State.PENDING;
        /**
         * Set to the save time by save, and read back from the file by load.
         */
        public long timestamp;
        private Playlist playlist;
        private Builder loaded;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no file, IOException when it is damaged. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                // Lines are joined without separators; JSON needs no line breaks between its
                // tokens.
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                // A cancel seen here returns before parsing, so loaded keeps its earlier value and
                // state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // legacy, created, items, each item's url and timestamp are required, and a
                // missing one throws JSONException. Every other missing key gives null and
                // replaces the Builder default, so folder "audio" becomes null.
                Builder b = new Builder(json.optString("id", null), json.getBoolean("legacy"));
                b.name = json.optString("name", null);
                b.title = json.optString("title", null);
                b.version = json.optString("version", null);
                b.created = json.getLong("created");
                b.source = optEnum(json, "source", Builder.Source.class);
                b.type = optEnum(json, "type", Type.class);
                b.ownerClassName = json.optString("ownerClassName", null);
                b.folder = json.optString("folder", null);
                b.shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class);
                b.repeatMode = optEnum(json, "repeatMode", RepeatMode.class);
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                            o.optString("description", null), optEnum(o, "type", AudioItem.Type.class));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.language = o.optString("language", null);
                    b.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                // loaded is set before the last cancel check, so a cancel arriving now still
                // leaves the parsed builder in place.
                loaded = b;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("damaged playlist file " + filename, e);
            }
            catch (IOException e) {
                state = State.FAILED;
                // FileNotFoundException from openFileInput passes through unchanged, which tells a
                // missing file apart from a damaged one.
                throw e;
            }
            finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

        private static <E extends Enum<E>> E optEnum(JSONObject json, String key, Class<E> type) {
            String value = json.optString(key, null);
            // The stored text must match a constant name exactly; a missing key gives null.
            return value != null ? Enum.valueOf(type, value) : null;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            Playlist p = playlist;
            try {
                JSONArray array = new JSONArray();
                // Needs the Storage(Playlist) constructor, because the no-argument form leaves
                // playlist null.
                for (AudioItem item : p.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("language", item.language).put("type", item.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                        .put("version", p.version).put("created", p.created).put("source", p.source)
                        .put("legacy", p.legacy).put("type", p.type).put("ownerClassName", p.ownerClassName)
                        .put("folder", p.folder).put("shuffleMode", p.shuffleMode).put("repeatMode", p.repeatMode)
                        .put("items", array).put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                state = State.FINISHED;
            }
            catch (JSONException | IOException e) {
                state = State.FAILED;
                // A JSONException is wrapped; an IOException is rethrown as is.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
