/*
 * Every user action here ends with host.run, so service starts and broadcasts have settled before
 * a test reads the screen back. savePlaylist must be called before construction, because the
 * screen loads its playlist file as it opens.
 */
package com.Talrivia.jennie.solo.offline;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio screen as the launcher opens it, and what a user does on it. */
final class AudioScreen {
    final Host host;
    final ActivityController<Audio480602> controller;
    final Audio480602 activity;

    AudioScreen(final Host host) {
        this.host = host;
        controller = host.launch(Audio480602.class, null);
        activity = controller.get();
        // 100 ms of posts run after launch, so the list and controls show their first state.
        host.advance(100);
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    Playlist playlist() {
        // The playlist is read straight from the list's adapter, which must be a PlaylistAdapter.
        return ((PlaylistAdapter) recycler().getAdapter()).playlist;
    }

    String text(final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(final int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(final int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    void tapRow(final int index) {
        // Only rows the RecyclerView has laid out have a holder, so an off-screen index gives null
        // and throws.
        recycler().findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    /** Each row's marker and title. */
    List<String> rows() {
        // Pending posts run first, so the rows reflect the latest playlist.
        host.advance(100);
        final List<String> rows = new ArrayList<>();
        // This counts laid-out child views, not adapter items, so rows scrolled out of view are
        // missing.
        for (int i = 0; i < recycler().getChildCount(); i++) {
            final View row = recycler().getChildAt(i);
            // trim drops the leading space when a row has no marker, which leaves a plain title.
            rows.add((((TextView) row.findViewById(R.id.row_marker)).getText() + " "
                    + ((TextView) row.findViewById(R.id.row_title)).getText()).trim());
        }
        return rows;
    }

    void menu(final int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Chooses a context menu item of a group for a track, as Android delivers it. */
    void contextItem(final int group, final int index) {
        // The index becomes the item's id, and the group picks the menu it belongs to.
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    static AudioItem track(final String uri, final String title, final AudioItem.TrackType type) {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        builder.description = title + " described";
        builder.type = type;
        return builder.build();
    }

    /** Writes the screen's playlist file with these tracks, so that opening the screen loads it. */
    static void savePlaylist(final Host host, final AudioItem... tracks) throws IOException {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = Audio480602.class.getName();
        builder.items = Arrays.asList(tracks);
        builder.timestamp = System.currentTimeMillis();
        builder.state = Playlist.PlaylistBuilder.State.DONE;
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio480602_playlist.json", 0))) {
            new Playlist.LoadTask(builder.build()).write(out);
        }
    }

    /** Leaves the screen for good. */
    void close() {
        // Runs the full pause, stop and destroy sequence, then lets the services react to the
        // screen going away.
        controller.pause().stop().destroy();
        host.run();
    }
}
