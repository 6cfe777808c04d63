/*
 * Shows a playlist with one row per track, reading the title, the current index and the player
 * state from the Playlist each time a row is bound. A tap or a long press on a row goes to one of
 * the two listener interfaces with the row's position as the adapter sees it at that moment.
 * setPlaylist swaps the source and redraws every row.
 */
package com.garladex.elawadi;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist: its title, the current track activated, and a mark for
 * the player state on it. A tap selects the track; a long press opens the track context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Row> {

    /**
     * The position comes from getAdapterPosition at tap time, and RecyclerView gives NO_POSITION
     * (-1) while a row is being removed, so a value below zero can arrive.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, and getItemCount then reports no rows, so onBindViewHolder is not reached
     * without a playlist.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged redraws every row, since the new list may differ from the old one
     * anywhere.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Row(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = playlist.getItem(position);
        String title = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.url;
        boolean current = playlist.isCurrentIndex(position);
        // Only the current row gets a mark: Paused shows the two-character mark, any state other
        // than Paused and Stopped shows the single mark, and Stopped shows none.
        String mark = "";
        if (current && playlist.playerState == AudioService.State.Paused) {
            mark = "\u275a\u275a";
        }
        else if (current && playlist.playerState != AudioService.State.Stopped) {
            mark = "\u25b6";
        }
        row.title.setText(title);
        row.state.setText(mark);
        row.itemView.setActivated(current);
    }

    class Row extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            state = (TextView) view.findViewById(R.id.row_state);
            // The listeners are set once per view holder, and the position is read when the event
            // fires, so a reused row reports the track it shows now.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
