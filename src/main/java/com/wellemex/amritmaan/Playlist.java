/*
 * Holds audio items and decides which one plays next and after. A playlist comes from one of three
 * places. PlaylistBuilder fills it from four parallel resource arrays. PlaylistExpander fills a
 * builder by reading feeds over the network on the calling thread. PlaylistLoader rebuilds it from
 * JSON it saved earlier. currentIndex is an item index, while advance and previous work in play
 * positions and translate through the order array when shuffling.
 */
package com.wellemex.amritmaan;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index and a play order. The items keep their indices; shuffling
 * changes only the order in which advance and previous visit them.
 */
public class Playlist {
    /**
     * SHUFFLE routes advance and previous through the order array; SEQUENTIAL uses item indices
     * directly.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Consulted only for AUTOMATIC advances; previous and MANUAL moves ignore it.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistUpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's previous/next; AUTOMATIC is the end of a track, which obeys the repeat
     * mode.
     */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String folder;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    public String category;
    public String artist;
    public String version;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
    /**
     * Not written by PlaylistLoader.save, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The order array is sized from this list once, in the constructor.
     */
    private final List<AudioItem> items;
    /** Item indices in shuffled play order. */
    private final int[] order;
    /** False until shuffle() runs; a loaded list saved in SHUFFLE keeps its saved order. */
    private boolean shuffled;
    /**
     * -1 means nothing is current: getCurrentItem returns null and advance starts from the first
     * play position.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, e.g. {0, 1, 2} for three items, which an unshuffled list
     * keeps.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public static void initialize() {
    }

    /**
     * True when any entry of the track types array is a feed, which must be expanded into its
     * episodes.
     */
    public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        // Each type string is mapped through AudioItem.Source.fromType; the first FEED ends the
        // scan.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.Source.fromType(type) == AudioItem.Source.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getKey(int index) {
        // The item's uri is the key used by isEqualTo and indexOf(String).
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an index outside the list makes getCurrentItem return null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isPlayingItem(int index) {
        // Compares indices only; it does not look at playerState.
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching item wins; -1 when none matches.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public void shuffle() {
        // Marking shuffled first stops order() from shuffling this list again later.
        shuffled = true;
        // Fisher–Yates over the current order rather than a fresh identity order: with four
        // entries, position 3 swaps with a random position 0..3, then position 2 with 0..2, down
        // to position 1.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int index = order[i];
            order[i] = order[j];
            order[j] = index;
        }
    }

    /**
     * Moves to the next item in play order and returns it. MANUAL wraps at the end; AUTOMATIC
     * repeats the current item (ONE_TRACK), wraps (ALL_TRACKS) or returns null at the end (OFF).
     */
    public AudioItem advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return null;
        }
        // ONE_TRACK repeats only with a valid current index; with -1 it falls through and moves to
        // the first play position.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        // Five items, SEQUENTIAL, current 4 gives position 5; an AUTOMATIC advance with repeat OFF
        // returns null and leaves current at 4, while any other case wraps to position 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return null;
            }
            position = 0;
        }
        // indexAt turns the play position back into an item index.
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // previous always wraps and ignores repeat mode; from index 0, or from -1, it lands on the
        // last play position.
        int position = playPosition() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    private int playPosition() {
        // In SHUFFLE the play position is found by a linear search of order; an index not in it,
        // such as -1, gives -1, so the next advance starts at position 0.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = order();
            for (int position = 0; position < order.length; position++) {
                if (order[position] == currentIndex) {
                    return position;
                }
            }
            return -1;
        }
        // In SEQUENTIAL mode play position and item index are the same number.
        return currentIndex;
    }

    // A list in SHUFFLE mode whose order was never shuffled shuffles it before it first uses it.
    private int[] order() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        return order;
    }

    private int indexAt(int position) {
        // Reads the field directly; callers reach it through advance or previous after
        // playPosition has already called order().
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * The same logical list: the other one is non-null and has the same id.
     */
    public boolean matches(Playlist other) {
        // Two playlists with null ids match each other, since TextUtils.equals treats nulls as
        // equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same list in the same shuffled order, so it need not be shuffled again.
     */
    public boolean isSameAs(Playlist other) {
        // Order arrays are compared even in SEQUENTIAL mode, so two copies shuffled differently
        // are not the same.
        return other == this || (matches(other) && Arrays.equals(order, other.order));
    }

    /**
     * The same list with the same tracks in the same order.
     */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        // Compares per-index uris only, ignoring play order, modes and metadata.
        if (!matches(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(getKey(i), other.getKey(i))) {
                return false;
            }
        }
        return true;
    }

    public static class PlaylistBuilder {
        /**
         * Becomes the built playlist's name.
         */
        public String key;
        public String id;
        public PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /** Set by an expander, whose metadata the playlist takes. */
        private PlaylistExpander expander;
        private boolean failed;

        public PlaylistBuilder(Context context) {
        }

        private PlaylistBuilder(PlaylistExpander expander) {
            this.expander = expander;
        }

        /**
         * Adds one item per index of the four arrays.
         */
        public PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // files sets the item count; the other three arrays must be at least as long, or the
            // loop throws ArrayIndexOutOfBoundsException.
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
            }
            return this;
        }

        /**
         * Returns null when an expander failed to read a feed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The builder's list is copied, so later setTracks calls do not change an already
            // built playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = key;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (expander != null) {
                playlist.description = expander.description;
                playlist.artwork = expander.artwork;
                playlist.author = expander.author;
                playlist.genre = expander.genre;
                playlist.category = expander.category;
                playlist.artist = expander.artist;
                playlist.version = expander.version;
            }
            // Shuffling here sets shuffled, so the order is fixed at build time rather than on
            // first use.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to an app-private file as JSON with the time of saving, and reads it back:
     * load reads the file and its timestamp, createPlaylist then makes the playlist.
     */
    public static class PlaylistLoader {
        /**
         * READING and WRITING mark load and save in progress; DONE and FAILED are set when they
         * end.
         */
        public enum State {
            IDLE,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set by load from the file, or by save to the time of saving.
         */
        public long timestamp;
        /** Set to CANCELLED from the main thread; a load in progress polls it. */
        public volatile State state = State.IDLE;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a saved playlist leaves
         * the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before loading starts leaves the state CANCELLED and reads nothing.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.READING;
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // A cancel during reading returns with the partial text dropped; the finally
                    // block still closes the reader.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                // json is kept for createPlaylist, which needs a load that reached DONE, or a
                // save, before it.
                json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public Playlist createPlaylist(Context context) throws IOException {
            // Missing keys and unknown enum names, which valueOf rejects with
            // IllegalArgumentException, both surface as IOException.
            try {
                JSONObject object = json.getJSONObject("playlist");
                JSONArray array = object.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    // Android's JSONObject.put drops a key whose value is null, so save leaves out
                    // null fields and optString's null fallback restores them.
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = object.optString("id", null);
                result.name = object.optString("name", null);
                result.folder = object.optString("folder", null);
                result.description = object.optString("description", null);
                result.artwork = object.optString("artwork", null);
                result.author = object.optString("author", null);
                result.genre = object.optString("genre", null);
                result.category = object.optString("category", null);
                result.artist = object.optString("artist", null);
                result.version = object.optString("version", null);
                result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                result.shuffled = result.shuffleMode == ShuffleMode.SHUFFLE;
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                result.updateMode = PlaylistUpdateMode.valueOf(object.getString("updateMode"));
                result.currentIndex = object.getInt("currentIndex");
                // The saved order needs at least as many entries as there are items; a shorter one
                // throws JSONException, reported as IOException.
                JSONArray order = object.getJSONArray("order");
                for (int i = 0; i < result.order.length; i++) {
                    result.order[i] = order.getInt(i);
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // The timestamp is taken before the JSON is built, then both written to the file and
            // left in the field.
            state = State.WRITING;
            timestamp = System.currentTimeMillis();
            JSONObject object = new JSONObject();
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("source", item.source.name());
                    array.put(entry);
                }
                JSONArray order = new JSONArray();
                // order() shuffles a SHUFFLE list that was never shuffled, so the saved order is
                // the one later play follows.
                for (int index : playlist.order()) {
                    order.put(index);
                }
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("folder", playlist.folder);
                object.put("description", playlist.description);
                object.put("artwork", playlist.artwork);
                object.put("author", playlist.author);
                object.put("genre", playlist.genre);
                object.put("category", playlist.category);
                object.put("artist", playlist.artist);
                object.put("version", playlist.version);
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("updateMode", playlist.updateMode.name());
                object.put("currentIndex", playlist.currentIndex);
                object.put("order", order);
                object.put("items", array);
                json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", object);
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(json.toString());
            } finally {
                writer.close();
            }
            state = State.DONE;
        }
    }

    /**
     * Builds a playlist from the four track arrays, replacing each feed entry with the episodes of
     * the RSS or Atom feed at its address (one item per enclosure). The expanded playlist takes the
     * metadata fields.
     */
    public static class PlaylistExpander {
        /**
         * Copied onto the playlist by PlaylistBuilder.build; nothing in this class sets them.
         */
        public String description;
        public String artwork;
        public String author;
        public String genre;
        public String category;
        public String artist;
        public String version;

        private final String id;
        private final String name;
        /**
         * Volatile because another thread may poll these flags or call cancel while addTracks
         * runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Cancel is checked before each entry. A feed that cannot be read or parsed makes the
         * builder's build() return null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // started and running let another thread see that expansion has begun and whether it
            // is still under way.
            started = true;
            running = true;
            PlaylistBuilder builder = new PlaylistBuilder(this);
            builder.key = name;
            builder.id = id;
            // A cancel stops the loop between entries without setting failed, so build returns a
            // playlist with the items gathered so far.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.Source source = AudioItem.Source.fromType(types[i]);
                if (source != AudioItem.Source.FEED) {
                    builder.items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    continue;
                }
                try {
                    // Feed episodes are appended straight into the builder's list, in feed order,
                    // where the feed entry would have been.
                    readFeed(files[i], builder.items);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The first unreadable feed stops the whole expansion, and build will return
                    // null.
                    builder.failed = true;
                    break;
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    builder.failed = true;
                    break;
                }
            }
            running = false;
            return builder;
        }

        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns prefixed names unchanged, so a
                // tag like itunes:summary does not match the plain names below.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the document.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                String text = "";
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // getName is null for TEXT events; only tag events use it.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // text is reset at every start tag, so at an end tag it holds the last
                        // text seen since then, e.g. "Ep 1" for <title>Ep 1</title>.
                        text = "";
                        // RSS uses item and Atom uses entry; both start a new REMOTE item.
                        if ("item".equals(tag) || "entry".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
                        } else if ("enclosure".equals(tag) && item != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("link".equals(tag) && item != null && "enclosure".equals(parser.getAttributeValue(null, "rel"))) {
                            item.uri = parser.getAttributeValue(null, "href");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        if ("title".equals(tag)) {
                            item.title = text;
                        } else if ("description".equals(tag) || "summary".equals(tag)) {
                            item.description = text;
                        } else if ("item".equals(tag) || "entry".equals(tag)) {
                            // An entry with no enclosure address is dropped.
                            if (item.uri != null) {
                                items.add(item);
                            }
                            item = null;
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
