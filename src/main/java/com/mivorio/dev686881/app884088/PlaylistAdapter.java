/*
 * Shows each track of the current Playlist as a row with its title and description, and activates
 * the row for the playlist's current index unless playback is Stopped. TrackHolder reads its
 * adapter position at the moment of a tap or context-menu request and passes it to the screen's
 * listeners. The context menu gets row actions chosen from the track's cacheability and the
 * playback state, and then the screen may add its own. setPlaylist swaps the data and redraws
 * every row.
 */
package com.mivorio.dev686881.app884088;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, and hands clicks and the row context menu to the
 * screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    interface OnContextMenuCreateListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the list then has no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnContextMenuCreateListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With no record of what changed, every row is bound again.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A paused current row stays highlighted; only Stopped clears it.
        holder.itemView.setActivated(playlist.isIndexCurrent(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped);
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can give RecyclerView.NO_POSITION during a layout change, and the
            // listener receives that value unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read now rather than kept from binding, so it matches the row after
            // moves.
            int position = getAdapterPosition();
            AudioItem item = getItem(position);
            if (item == null) {
                return;
            }
            // Row actions: group = action (11-19), item id = position.
            boolean downloadable = item.isCacheable() && !item.source.isLive();
            boolean current = playlist.isIndexCurrent(position);
            AudioService.PlaybackState state = playlist.playbackState;
            // Example: the current track while Paused gets Resume, Stop and Rewind but not Play;
            // the current track while Stopped gets only Play among the playback actions.
            boolean active = current && state != AudioService.PlaybackState.Stopped;
            if (downloadable) {
                menu.add(11, position, 0, R.string.audio_row_download_and_play);
                menu.add(12, position, 0, R.string.audio_row_download);
                menu.add(13, position, 0, R.string.audio_row_cancel_download);
            }
            if (!active) {
                menu.add(14, position, 0, R.string.audio_row_play);
            }
            if (current && state == AudioService.PlaybackState.Paused) {
                menu.add(15, position, 0, R.string.audio_row_resume);
            }
            if (current && state == AudioService.PlaybackState.Playing) {
                menu.add(16, position, 0, R.string.audio_row_pause);
            }
            if (active) {
                menu.add(17, position, 0, R.string.audio_row_stop);
                menu.add(18, position, 0, R.string.audio_row_rewind);
            }
            if (downloadable) {
                menu.add(19, position, 0, R.string.audio_row_delete);
            }
            // Called last, so the screen's entries come after the row actions.
            menuListener.onCreateTrackContextMenu(menu, position);
        }
    }
}
