/*
 * RecyclerView adapter with one row per track of the current playlist, the current track drawn
 * bold and marked. Rows come from one layout; each view holder registers itself for clicks and
 * context menus and passes the row's adapter position to the listeners given to the constructor.
 * setPlaylist swaps the data and redraws every row.
 */
package com.Talrivia.jennie.solo.offline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist track showing its title, with the current track marked. A tap plays the
 * track; a long press opens the row's context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClicked(int trackIndex);
    }

    public interface ContextMenuListener {
        void onContextMenuCreated(ContextMenu menu, int contextMenuItemIndex);
    }

    private static final String CURRENT_TRACK_MARK = "\u25B6";

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * May be null; getItemCount then reports no rows, so no row is bound.
     */
    Playlist playlist;

    public PlaylistAdapter(final Context context, final TrackClickListener clickListener,
                           final ContextMenuListener menuListener, final Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may share nothing with the old one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        // getItem gives null for an out-of-range row, which shows as a blank title.
        final AudioItem item = playlist.getItem(position);
        final boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // Style and mark are both set on every bind because holders are reused; skipping the
        // NORMAL branch would leave a reused row bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.marker.setText(current ? CURRENT_TRACK_MARK : "");
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView marker;
        final TextView title;

        TrackViewHolder(final View itemView) {
            super(itemView);
            marker = itemView.findViewById(R.id.row_marker);
            title = itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed; the listener receives it as it is.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onContextMenuCreated(menu, getAdapterPosition());
        }
    }
}
