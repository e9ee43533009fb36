/*
 * Holds a playlist's tracks and play state and moves through them, and carries three helpers that
 * make playlists: a builder, a task that saves or restores one as JSON, and a task that adds
 * tracks from resource arrays. next and previous walk a play order that is either the list itself
 * or shuffleOrder, and indexAt and placeOf translate between a track index and its place in that
 * order. shuffleOrder is rebuilt lazily whenever shuffling is on and its size no longer matches
 * the items. LoadTask and ExpandTask keep progress in volatile state fields that another thread
 * may set to CANCELLED, and both check it between steps.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle order and repeat and shuffle modes.
 * Two playlists with the same id are the same playlist, whatever their contents.
 */
public class Playlist {
    private static final boolean DEBUG = false;

    /**
     * The only field isSameAs compares.
     */
    String id;
    String name;
    /** Asset folder the tracks' uris are relative to; null or empty for the assets root. */
    String folder;
    List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indexes, walked instead of the list while shuffling. */
    List<Integer> shuffleOrder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    CreationMode creationMode = CreationMode.AUTOMATIC;
    PlaylistBuilder.State state = PlaylistBuilder.State.DONE;
    /**
     * Comes from the builder or the saved file, or is set to the time of expansion by ExpandTask.
     */
    long timestamp;
    /**
     * Only saved, restored and copied here; nothing in this class changes it.
     */
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Index of the current track, -1 for none. */
    int position = -1;

    enum CreationMode {
        AUTOMATIC
    }

    enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the list moves on: the user asked, or the current track played to its end.
     */
    enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Private so that playlists come only from the builder, LoadTask, ExpandTask or a copy.
     */
    private Playlist() {
    }

    /**
     * A copy of the playlist that the task loaded.
     */
    Playlist(final LoadTask loadTask, final Context context) {
        // Needs a task that holds a playlist, either one it was built with or one a finished load
        // set.
        copyFrom(loadTask.playlist);
    }

    private void copyFrom(final Playlist other) {
        id = other.id;
        name = other.name;
        folder = other.folder;
        // A new list object holding the same AudioItem instances, so adding or removing tracks
        // here does not touch the source playlist.
        items = new ArrayList<>(other.items);
        // A null order stays null and is rebuilt on first use while shuffling.
        shuffleOrder = other.shuffleOrder != null ? new ArrayList<>(other.shuffleOrder) : null;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        creationMode = other.creationMode;
        state = other.state;
        timestamp = other.timestamp;
        playerState = other.playerState;
        position = other.position;
    }

    static boolean isExpandable(final Context context) {
        // One app-wide resource flag, the same answer for every playlist.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    static boolean isDebug() {
        return DEBUG;
    }

    int size() {
        return items.size();
    }

    boolean isSameAs(final Playlist other) {
        // A null other is never the same.
        return other != null && Equality.equal(id, other.id);
    }

    boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(final int index) {
        // False for -1 and for a stale position past the end, e.g. position 5 on a 3-track list.
        return position == index && isValidIndex(index);
    }

    int getCurrentIndex() {
        return position;
    }

    void setCurrentIndex(final int index) {
        // Out-of-range input clears the current track instead of throwing; e.g. 7 on a 5-track
        // list sets -1.
        position = isValidIndex(index) ? index : -1;
    }

    AudioItem getItem(final int index) {
        // Null rather than an exception for any invalid index, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(position);
    }

    String getItemUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * A new shuffle order that starts with the current track, so shuffling does not jump away
     * from it.
     */
    void shuffle() {
        final List<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Collections.shuffle draws from its own default random source, so each call gives a fresh
        // order.
        Collections.shuffle(order);
        // With no current track the order stays fully random.
        if (isValidIndex(position)) {
            // Integer.valueOf makes remove drop the value position, not the element at that index;
            // e.g. order [2,0,1] with position 0 becomes [2,1] and then [0,2,1].
            order.remove(Integer.valueOf(position));
            order.add(0, position);
        }
        shuffleOrder = order;
    }

    /**
     * Has a side effect: it may replace shuffleOrder, so indexAt and placeOf can reshuffle.
     */
    private boolean isShuffling() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Rebuilt when the track count changed, e.g. after tracks were added, so a place below
        // items.size() is always inside the order.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /** The track index at a place in the play order. */
    private int indexAt(final int place) {
        return isShuffling() ? shuffleOrder.get(place) : place;
    }

    /** The place in the play order of a track index. */
    private int placeOf(final int index) {
        // Gives -1 for an index missing from the order; next then goes to place 0, and previous to
        // place -2, which wraps or fails.
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Moves to the next track in the play order. A finished track repeats under ONE_TRACK; the end
     * of the list wraps only under ALL_TRACKS. Returns false when there is nowhere to go.
     */
    boolean next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track either direction starts at the first place in the play order,
        // which under shuffle is the head of shuffleOrder.
        if (!isValidIndex(position)) {
            position = indexAt(0);
            return true;
        }
        // Only a completed track repeats; a manual next under ONE_TRACK still moves on. position
        // stays as it is, so the caller replays the same track.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example: sequential with 4 tracks and position 3 gives place 4, past the end, so
        // ALL_TRACKS wraps to 0 and other modes return false with position still 3. Under shuffle
        // order [2,0,3,1] with position 0, place is 1+1 = 2 and the new position is 3.
        int place = placeOf(position) + 1;
        if (place >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        position = indexAt(place);
        return true;
    }

    /**
     * Moves to the previous track in the play order; the start wraps only under ALL_TRACKS.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(position)) {
            position = indexAt(0);
            return true;
        }
        // Example: shuffle order [2,0,3,1] with position 2 gives place -1, so ALL_TRACKS moves to
        // place 3, which is track 1; ONE_TRACK does not affect this direction.
        int place = placeOf(position) - 1;
        if (place < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = items.size() - 1;
        }
        position = indexAt(place);
        return true;
    }

    /**
     * Collects a playlist's fields; build() makes the list. A null item list builds an empty one.
     */
    static final class PlaylistBuilder {
        enum State {
            RUNNING,
            CANCELLED,
            DONE
        }

        String id;
        String name;
        List<AudioItem> items;
        long timestamp;
        CreationMode creationMode = CreationMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that a cancel written on another thread is seen; build copies whatever value
         * it holds at that moment.
         */
        volatile State state = State.RUNNING;

        PlaylistBuilder(final Context context) {
        }

        /**
         * Each build gives a new playlist with a copied item list, no current track, no shuffle
         * order and no folder.
         */
        Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            if (items != null) {
                playlist.items = new ArrayList<>(items);
            }
            playlist.timestamp = timestamp;
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.state = state;
            return playlist;
        }
    }

    /**
     * Writes a playlist to, or reads one from, a JSON file in the app's files. Every field of the
     * playlist is kept.
     */
    static final class LoadTask {
        enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * Volatile so that another thread can set CANCELLED while load runs; load checks it
         * between buffer reads and between items.
         */
        volatile LoadState state = LoadState.PENDING;
        /** The playlist's own timestamp, read from the file. */
        long timestamp;
        /**
         * Set by the constructor for writing, or replaced by load only once the whole file parses;
         * a failed or cancelled load leaves it as it was.
         */
        private Playlist playlist;

        LoadTask() {
        }

        LoadTask(final Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Needs a task built with a playlist. Writes UTF-8 JSON with no length prefix or
         * terminator, so the stream must hold only this playlist. Null strings are written as JSON
         * null, which load reads back as null.
         */
        void write(final DataOutputStream out) throws IOException {
            try {
                final JSONObject json = new JSONObject();
                json.put("id", nullable(playlist.id));
                json.put("name", nullable(playlist.name));
                json.put("folder", nullable(playlist.folder));
                json.put("timestamp", playlist.timestamp);
                // Enums are stored by name and read back with valueOf, so renaming a constant
                // makes older files end in ERROR.
                json.put("state", playlist.state.name());
                json.put("creationMode", playlist.creationMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("playerState", playlist.playerState.name());
                json.put("position", playlist.position);
                // A null order is left out, and load's optJSONArray then keeps it null.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                final JSONArray items = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    final JSONObject track = new JSONObject();
                    track.put("uri", nullable(item.uri));
                    track.put("title", nullable(item.title));
                    track.put("description", nullable(item.description));
                    track.put("album", nullable(item.album));
                    track.put("artist", nullable(item.artist));
                    track.put("year", nullable(item.year));
                    track.put("type", item.type != null ? item.type.name() : JSONObject.NULL);
                    items.put(track);
                }
                json.put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (final JSONException e) {
                // JSON errors leave as IOException, so callers handle a single failure type.
                throw new IOException(e);
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it cannot
         * be read as a playlist. A cancel leaves the task CANCELLED and the playlist unread.
         */
        void load(final Context context, final String filename) throws IOException {
            // Overwrites any earlier state, so a CANCELLED set before this call does not stop the
            // load.
            state = LoadState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws from openFileInput here and leaves state at RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The whole file is buffered first because the JSON parser needs the full text; a
                // cancel stops reading early.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            // Partial bytes from a cancelled read are never parsed, and state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8 to match write.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = new Playlist();
                loaded.id = string(json, "id");
                loaded.name = string(json, "name");
                loaded.folder = string(json, "folder");
                // getLong, getString, getInt and getJSONArray require their keys, so a missing one
                // throws JSONException and the load ends in ERROR.
                loaded.timestamp = json.getLong("timestamp");
                loaded.state = PlaylistBuilder.State.valueOf(json.getString("state"));
                loaded.creationMode = CreationMode.valueOf(json.getString("creationMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                // Not checked against the track count; the getters treat an out-of-range value as
                // no current track.
                loaded.position = json.getInt("position");
                final JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>(order.length());
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                final JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel part way through the items returns with state CANCELLED and the
                    // earlier playlist kept.
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject track = items.getJSONObject(i);
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = string(track, "uri");
                    builder.title = string(track, "title");
                    builder.description = string(track, "description");
                    builder.album = string(track, "album");
                    builder.artist = string(track, "artist");
                    builder.year = string(track, "year");
                    final String type = string(track, "type");
                    builder.type = type != null ? AudioItem.TrackType.valueOf(type) : null;
                    loaded.items.add(builder.build());
                }
                // state is written last: it is volatile, so a thread that reads DONE also sees the
                // playlist and timestamp assigned before it.
                playlist = loaded;
                timestamp = loaded.timestamp;
                state = LoadState.DONE;
            } catch (final JSONException | IllegalArgumentException e) {
                state = LoadState.ERROR;
                throw new IOException("Unreadable playlist file " + filename, e);
            }
        }

        private static Object nullable(final String value) {
            return value != null ? value : JSONObject.NULL;
        }

        private static String string(final JSONObject json, final String key) throws JSONException {
            // A missing key and a JSON null both give null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Adds the tracks named by the four parallel resource arrays to a playlist's tracks. The arrays
     * must have equal lengths; a track whose uri the list already holds is not added twice.
     */
    static final class ExpandTask {
        enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        volatile ExpandState state = ExpandState.PENDING;
        /**
         * Tracks to add to, with null counting as empty; this and the other mutable fields are
         * read by expand and toPlaylist.
         */
        List<AudioItem> items;
        int position = -1;
        List<Integer> shuffleOrder;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final String id;
        private final String name;

        ExpandTask(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        ExpandTask expand(final String[] files, final String[] titles, final String[] descriptions,
                          final String[] types) {
            // A task cancelled before it starts stays CANCELLED, with items untouched.
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            // Works on a copy, so items is replaced only when the pass finishes and a cancel part
            // way leaves it unchanged.
            final List<AudioItem> expanded = items != null ? new ArrayList<>(items) : new ArrayList<AudioItem>();
            // Arrays of unequal length add nothing, yet the task still finishes DONE with the
            // copied list.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    // The check also covers tracks added earlier in this pass, so files ["a","a"]
                    // add one track.
                    boolean present = false;
                    for (final AudioItem item : expanded) {
                        present |= files[i].equals(item.uri);
                    }
                    if (!present) {
                        final AudioItem.Builder builder = new AudioItem.Builder();
                        builder.uri = files[i];
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        // An unknown type name throws IllegalArgumentException out of expand and
                        // leaves state RUNNING.
                        builder.type = AudioItem.TrackType.valueOf(types[i]);
                        expanded.add(builder.build());
                    }
                }
            }
            items = expanded;
            state = ExpandState.DONE;
            return this;
        }

        /**
         * The expanded list, or null unless the expansion is done. The shuffle order is kept only
         * while it still fits the tracks.
         */
        Playlist toPlaylist() {
            if (state != ExpandState.DONE) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // Shares this task's list rather than copying it.
            playlist.items = items;
            // Checked against the expanded list; e.g. position 5 is kept only when there are at
            // least 6 tracks.
            playlist.position = playlist.isValidIndex(position) ? position : -1;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Once tracks are added the old order is too short and is dropped, so the first
            // shuffled use builds a new one.
            if (shuffleOrder != null && shuffleOrder.size() == items.size()) {
                playlist.shuffleOrder = new ArrayList<>(shuffleOrder);
            }
            // The time of expansion, not the time of any earlier save.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }
    }
}
