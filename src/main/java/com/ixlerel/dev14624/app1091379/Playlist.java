/*
 * Keeps an ordered track list with a cursor and picks the next or previous track from the repeat
 * and order settings. PlaylistBuilder puts lists together from resource arrays and RSS feeds
 * fetched over HTTP, and PlaylistStore writes a list to JSON and reads it back. Both helpers move
 * through PENDING, RUNNING, then DONE or FAILED by compare-and-set, so each instance does its work
 * once, and another thread can set CANCELLED to stop them between steps. isEqualTo compares lists
 * by id and by a string of item uris that is cached in a weak map shared by all instances.
 */
package com.ixlerel.dev14624.app1091379;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a cursor (-1 = none) and the list's header: id, title, metadata, the asset
 * folder, the detail screen's class name, the player state and the repeat and order settings.
 * PlaylistBuilder makes one from resource arrays (expanding podcast feeds); PlaylistStore saves
 * it to and loads it from an app-private JSON file.
 */
public class Playlist {

    /**
     * COMPLETED means the current track finished playing, and only that reason lets ONE_TRACK
     * repeat the track; MANUAL always moves on.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { MANUAL }

    /**
     * One Random is shared by every playlist's shuffle.
     */
    private static final Random random = new Random();
    /** Signatures (the item uris in order) computed by isEqualTo; resetCache drops them. */
    private static final Map<Playlist, String> signatures =
            Collections.synchronizedMap(new WeakHashMap<Playlist, String>());

    /**
     * isSamePlaylist compares only this field; build sets it to the builder's id, or to its path
     * when the id is null.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUri;
    public String category;
    /** Asset folder of the ASSET items; their asset path is folder + "/" + uri. */
    public String folder;
    /** Detail screen of the list, full class name and a part of it. */
    public String className;
    public String classNameFragment;
    public Type type = Type.MANUAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;

    /**
     * The list passed to the constructor is kept as it is, not copied; build hands over its own
     * copy, and load fills a new list item by item.
     */
    private final List<AudioItem> items;
    /**
     * The field is volatile so other threads see cursor moves; -1 means no current track, and any
     * other value outside the list makes getItem return null.
     */
    private volatile int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /**
     * True when an entry of the types array is a podcast feed, which PlaylistManager EXPAND turns
     * into its episodes.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types array decides; files just limits the loop, so with types ["asset",
        // "podcast"] and one file the result is false.
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PODCAST) return true;
        }
        return false;
    }

    /**
     * Clears the cached signatures of all playlists, which is the only way a list whose items
     * changed after a comparison gets compared by its new uris.
     */
    public static void resetCache() {
        signatures.clear();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Null for an index with no item, -1 included.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int size() {
        return items.size();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        // A null uri returns -1 through the loop condition, and among duplicate uris the first
        // index wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another playlist with a null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same id and the same items (by uri, in order).
     */
    public boolean isEqualTo(Playlist other) {
        // Two lists with id "a" and uris [x, y] and [y, x] are the same playlist but not equal,
        // since the order is part of the signature.
        return isSamePlaylist(other) && signature().equals(other.signature());
    }

    private String signature() {
        // The map uses identity keys because Playlist does not override equals or hashCode, and
        // weak keys drop an entry once its playlist is unreachable.
        String signature = signatures.get(this);
        if (signature == null) {
            StringBuilder sb = new StringBuilder();
            // Ending each uri with a newline keeps ["ab", "c"] and ["a", "bc"] apart; a null uri
            // adds the text "null".
            for (AudioItem item : items) sb.append(item.uri).append('\n');
            signature = sb.toString();
            signatures.put(this, signature);
        }
        return signature;
    }

    /**
     * Moves the cursor to the track to play next and returns true, or returns false at the end of
     * the list with repeat off. ONE_TRACK repeats a COMPLETED track; SHUFFLE picks another track
     * at random; ALL_TRACKS wraps around.
     */
    public boolean next(AdvanceReason reason) {
        int size = items.size();
        if (size == 0) return false;
        // Repeating needs a valid cursor; with no current track, ONE_TRACK falls through to the
        // normal advance.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return true;
        }
        // A single track never shuffles, since shuffle() needs another track to move to; it goes
        // through the sequential branch and wraps only with ALL_TRACKS.
        if (playbackOrder == PlaybackOrder.SHUFFLE && size > 1) return shuffle();
        if (currentIndex + 1 < size) {
            // Math.max moves any negative cursor to the first track, so -1 becomes 0. With size 3,
            // cursor 2 and repeat OFF, the method returns false and the cursor stays at 2.
            currentIndex = Math.max(currentIndex + 1, 0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves the cursor back; at the first track it wraps with ALL_TRACKS and stays otherwise.
     */
    public boolean previous() {
        int size = items.size();
        if (size == 0) return false;
        if (playbackOrder == PlaybackOrder.SHUFFLE && size > 1) return shuffle();
        // Math.min pulls a cursor beyond the end back, so cursor 7 with size 3 gives 2; cursor 0
        // or -1 gives a negative index, which becomes size - 1 with ALL_TRACKS and 0 otherwise, so
        // a non-empty list always returns true.
        int index = Math.min(currentIndex, size) - 1;
        currentIndex = index >= 0 ? index : (repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0);
        return true;
    }

    private boolean shuffle() {
        int size = items.size();
        // With no valid cursor, any track can be picked, the first included.
        if (!isValidIndex(currentIndex)) {
            currentIndex = random.nextInt(size);
        } else {
            // Drawing from size - 1 values and moving draws at or above the cursor up by one never
            // repeats the current track and keeps the others equally likely: with size 4 and
            // cursor 1, draws 0, 1 and 2 give 0, 2 and 3.
            int index = random.nextInt(size - 1);
            currentIndex = index >= currentIndex ? index + 1 : index;
        }
        return true;
    }

    /**
     * Saves a playlist (header, items and the save time) as JSON to an app-private file and loads
     * it back. Another thread may set state to CANCELLED; load and save then stop.
     */
    public static class PlaylistStore {
        /**
         * A store or builder starts PENDING and runs only once; DONE and FAILED end a run, and
         * CANCELLED can be set from outside at any time.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * The updater finds the field by its name "state" through reflection and needs it to be
         * volatile, so renaming it or changing its modifiers breaks this class when it is loaded.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistStore, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistStore.class, State.class, "state");

        /**
         * Public so another thread can assign CANCELLED directly; every other change goes through
         * compareAndSet, so a cancel is never overwritten.
         */
        public volatile State state = State.PENDING;
        /** Save time in ms of the file loaded, or of the last save. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * True when the file was read but its content is no playlist.
         */
        public boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. Unparsable content leaves
         * isFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            // Only a PENDING store loads; a second call, or a call after a cancel, returns without
            // changing anything.
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) return;
            try {
                StringBuilder text = new StringBuilder();
                Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
                try {
                    char[] buffer = new char[8192];
                    // Cancellation is checked before each read of up to 8192 chars.
                    for (int n; !isCancelled() && (n = reader.read(buffer)) != -1; ) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    reader.close();
                }
                // A cancelled load returns with state still CANCELLED and playlist unchanged.
                if (isCancelled()) return;
                JSONObject json = new JSONObject(text.toString());
                // A missing key or JSON null gives null for these fields, which matches how save
                // leaves out null values.
                Playlist result = new Playlist(string(json, "id"), string(json, "title"), new ArrayList<AudioItem>());
                result.description = string(json, "description");
                result.author = string(json, "author");
                result.imageUri = string(json, "imageUri");
                result.category = string(json, "category");
                result.folder = string(json, "folder");
                result.className = string(json, "className");
                result.classNameFragment = string(json, "classNameFragment");
                // valueOf throws IllegalArgumentException for an unknown name, and getString
                // throws JSONException for a missing key; both are caught below and set FAILED.
                result.type = Type.valueOf(json.getString("type"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    // Returning here drops the partly built result, so playlist stays unchanged.
                    if (isCancelled()) return;
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.TrackType.valueOf(o.getString("trackType")));
                    item.author = string(o, "author");
                    item.source = string(o, "source");
                    item.pubDate = string(o, "pubDate");
                    // A missing duration reads as 0.
                    item.duration = o.optInt("duration");
                    result.items.add(item);
                }
                // The timestamp is required, and playlist is set only after everything parsed, so
                // a failed load never leaves half a playlist behind.
                timestamp = json.getLong("timestamp");
                playlist = result;
                // compareAndSet leaves a cancel that came after the last check in place, while the
                // parsed playlist is already stored.
                STATE.compareAndSet(this, State.RUNNING, State.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
            } catch (IOException e) {
                // A missing file or a read error also sets FAILED, unless the store was cancelled,
                // and the exception is thrown on.
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            }
        }

        /**
         * The playlist read by load (null before a successful load), or the one given to save.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist given to the constructor. A cancelled save throws
         * InterruptedIOException and leaves the file as it was.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                // A store that is no longer PENDING, for example after an earlier save, throws
                // "Not saved: DONE"; the catch below cannot change the state, since it is not
                // RUNNING.
                if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) throw new InterruptedIOException("Not saved: " + state);
                // One time value goes into both the file and timestamp, so the saved file and the
                // store agree.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // org.json's put with a null value removes the key instead of writing null, and
                // load reads a missing key back as null.
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUri", playlist.imageUri);
                json.put("category", playlist.category);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                json.put("classNameFragment", playlist.classNameFragment);
                json.put("type", playlist.type.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playbackOrder", playlist.playbackOrder.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Checking before each item stops a cancelled save before the file is opened,
                    // so the old file stays as it was.
                    if (isCancelled()) throw new InterruptedIOException("Saving cancelled");
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("author", item.author);
                    o.put("source", item.source);
                    o.put("pubDate", item.pubDate);
                    o.put("duration", item.duration);
                    o.put("trackType", item.trackType.name());
                    array.put(o);
                }
                json.put("items", array);
                // This is the last point where a cancel can stop the save; MODE_PRIVATE replaces
                // the old content as soon as the file is opened.
                if (isCancelled()) throw new InterruptedIOException("Saving cancelled");
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(json.toString());
                } finally {
                    writer.close();
                }
                // The timestamp changes only after the whole text was written and closed.
                timestamp = now;
                STATE.compareAndSet(this, State.RUNNING, State.DONE);
            } catch (JSONException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                // Wrapping the JSONException makes IOException the only checked exception that
                // callers handle.
                throw new IOException(e);
            } catch (IOException e) {
                // A cancelled save's InterruptedIOException also lands here; the state is then
                // CANCELLED, not RUNNING, so compareAndSet leaves it as it is.
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            }
        }

        private static String string(JSONObject json, String name) {
            // isNull is true for a missing key and for JSON null alike; optString turns other
            // values, such as numbers, into text.
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Makes a Playlist from the four track arrays of a screen (files, titles, descriptions,
     * types). addTracks expands each "podcast" entry into the episodes of its RSS feed, fetched
     * over HTTP; cancel() from another thread stops it.
     */
    public static class PlaylistBuilder {
        /**
         * Namespace URI that parseFeed checks elements against to recognize itunes:author and
         * itunes:duration.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        /**
         * Builders use the store's State values with the same compare-and-set rules, and the
         * updater finds the volatile field named "state" by reflection.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistBuilder, PlaylistStore.State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistBuilder.class, PlaylistStore.State.class, "state");

        public String id;
        public String title;
        public String description;
        public String author;
        public String imageUri;
        public String category;
        /** Identity and asset folder of a list made from resources, e.g. "Screen/playlist". */
        public String path;
        public Type type = Type.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClassName;

        /**
         * Items gather in call order over fromResources and addTracks; build copies them.
         */
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;
        /**
         * Holds the connection of the feed being fetched, so cancel() on another thread can close
         * it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A builder titled after the screen (or the app) of the context.
         */
        public PlaylistBuilder(Context context) {
            this(null, String.valueOf(context instanceof Activity ? ((Activity) context).getTitle()
                    : context.getApplicationInfo().loadLabel(context.getPackageManager())));
        }

        public boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }

        public void cancel() {
            // The state is set even when it was DONE or FAILED, so build returns null after any
            // cancel.
            state = PlaylistStore.State.CANCELLED;
            // Copying the volatile field keeps the null check and the disconnect on one object
            // while readFeed clears the field.
            final HttpURLConnection c = connection;
            // disconnect() may wait for the worker's read in progress; the caller (the main thread) does not.
            if (c != null) new Thread(c::disconnect).start();
        }

        /**
         * Adds the entries of the arrays without fetching anything.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count; at() supplies null for entries that shorter arrays
            // lack. This method ignores state, so it can be called before or between addTracks
            // calls.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromString(at(types, i))));
            }
            return this;
        }

        /**
         * Adds one item per entry; a "podcast" entry's file is an RSS feed URL and adds the feed's
         * episodes. A feed that cannot be fetched or parsed makes build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The first call moves PENDING to RUNNING and later calls while RUNNING go on adding;
            // once DONE, FAILED or CANCELLED, the call does nothing.
            if (!STATE.compareAndSet(this, PlaylistStore.State.PENDING, PlaylistStore.State.RUNNING) && !isRunning()) return this;
            // Cancellation is checked between entries, and a cancel in the middle of a feed also
            // closes its connection.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromString(at(types, i));
                if (trackType == AudioItem.TrackType.PODCAST) {
                    try {
                        // A feed's episodes are added in feed order where its entry stands in the
                        // array.
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // When a cancel closed the connection and the read failed, compareAndSet
                        // finds CANCELLED and keeps it. In both cases the loop stops, items
                        // already added stay, and build returns null.
                        STATE.compareAndSet(this, PlaylistStore.State.RUNNING, PlaylistStore.State.FAILED);
                        break;
                    }
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), trackType));
                }
            }
            return this;
        }

        /**
         * Null when cancelled or when a feed failed. The id is the builder's id, or the path.
         */
        public Playlist build() {
            // The state is read once, so the check and the later compareAndSet use the same value.
            PlaylistStore.State s = state;
            if (s == PlaylistStore.State.CANCELLED || s == PlaylistStore.State.FAILED) return null;
            // The copy keeps items added to the builder later out of the playlist.
            Playlist playlist = new Playlist(id != null ? id : path, title, new ArrayList<>(items));
            playlist.description = description;
            playlist.author = author;
            playlist.imageUri = imageUri;
            playlist.category = category;
            playlist.type = type;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.folder = path != null ? path : id;
            playlist.className = detailActivityClassName;
            // The detail screen's simple name; for a list with no class name the screen part of the
            // id ("Screen/playlist"), which the screen's detail class names contain.
            String base = playlist.id;
            // "com.x.ShowDetailActivity" gives "ShowDetailActivity"; with no class name, id
            // "Screen/playlist" gives "Screen", while "abc" and "/x" stay whole, since a slash at
            // index 0 does not count.
            playlist.classNameFragment = detailActivityClassName != null
                    ? detailActivityClassName.substring(detailActivityClassName.lastIndexOf('.') + 1)
                    : base != null && base.indexOf('/') > 0 ? base.substring(0, base.indexOf('/')) : base;
            // Moving to DONE makes later addTracks calls do nothing; a cancel that came after the
            // snapshot makes compareAndSet fail.
            STATE.compareAndSet(this, s, PlaylistStore.State.DONE);
            // The second check turns a cancel that came during build into a null result.
            return isCancelled() ? null : playlist;
        }

        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published before connecting, so cancel() can close it during the
            // connect or the read.
            connection = conn;
            try {
                // Connect and each read may wait up to 30 s before failing with an IOException.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                // A cancel seen here returns no episodes instead of failing, and build then
                // returns null anyway.
                if (isCancelled()) return Collections.emptyList();
                // getResponseCode sends the request, and any status other than 200 becomes an
                // IOException, which makes addTracks set FAILED.
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + url);
                InputStream in = conn.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                // The field is cleared before disconnecting, so cancel() does not pick up a
                // connection that is already finished.
                connection = null;
                conn.disconnect();
            }
        }

        /**
         * The feed's items with an enclosure, as REMOTE items: title, enclosure url, description,
         * pubDate, itunes:author (or author), the channel title as source, itunes:duration.
         */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces on, itunes:author arrives as name "author" in the ITUNES namespace,
            // and plain RSS elements arrive with the empty namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect the encoding from the stream and its XML
            // declaration.
            parser.setInput(in, null);
            List<AudioItem> result = new ArrayList<>();
            String channelTitle = null;
            AudioItem item = null;
            // A cancel ends the loop early and returns the episodes found so far.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    boolean itunes = ITUNES.equals(parser.getNamespace());
                    boolean plain = "".equals(parser.getNamespace());
                    if (plain && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                    } else if (item == null) {
                        // Before the first item, a title at depth 3 (rss, channel, title) is the
                        // channel title; deeper titles, such as an image's, are skipped.
                        if (plain && "title".equals(name) && parser.getDepth() == 3) channelTitle = parser.nextText().trim();
                    } else if (parser.getDepth() == 4) {
                        if (plain && "title".equals(name)) {
                            item.title = parser.nextText().trim();
                        } else if (plain && "enclosure".equals(name)) {
                            // The url attribute is read with a null namespace, which matches an
                            // attribute that has no prefix.
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if (plain && "description".equals(name)) {
                            item.description = parser.nextText().trim();
                        } else if (plain && "pubDate".equals(name)) {
                            item.pubDate = parser.nextText().trim();
                        } else if (itunes && "author".equals(name)) {
                            item.author = parser.nextText().trim();
                        } else if (plain && "author".equals(name) && item.author == null) {
                            item.author = parser.nextText().trim();
                        } else if (itunes && "duration".equals(name)) {
                            // The raw text goes in untrimmed, since parseDuration trims each part.
                            item.duration = parseDuration(parser.nextText());
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && item != null && "item".equals(parser.getName())) {
                    // Items without an enclosure url have nothing to play and are dropped.
                    if (item.uri != null && item.uri.length() > 0) result.add(item);
                    item = null;
                }
            }
            // The source is set after parsing, so a channel title found anywhere before the first
            // item goes to every episode.
            for (AudioItem episode : result) episode.source = channelTitle;
            return result;
        }

        /**
         * Seconds from "3600", "1:00:00" or "60:00"; 0 when unreadable.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    // "1:02:03" gives ((1 × 60) + 2) × 60 + 3 = 3723, "60:00" gives 3600, and
                    // "12.5" gives 12; empty or non-numeric text throws NumberFormatException,
                    // which gives 0.
                    seconds = seconds * 60 + (int) Double.parseDouble(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static String at(String[] array, int i) {
            // A null array or an index past its end gives null, so arrays of different lengths can
            // be used together.
            return array != null && i < array.length ? array[i] : null;
        }
    }
}
