/*
 * Feeds a Playlist to a RecyclerView, inflating every row from one layout id. The count and rows
 * come from the current playlist, which setPlaylist swaps with a full redraw. On binding, the
 * current row is bolded and activated, and its icon follows the playlist's player state. Each
 * row's click and context-menu events pass the row's adapter position to the listeners given at
 * construction.
 */
package com.mivorio.dev710560.app899058;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row layout each: the title (android.R.id.text1), the description
 * (text2) and, on the current track, the player's state (icon).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface AdapterClickListener {
        void onItemClick(int position);
    }

    public interface AdapterContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final AdapterClickListener clickListener;
    private final AdapterContextListener contextListener;
    private final int rowLayoutId;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, AdapterClickListener clickListener, AdapterContextListener contextListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist or the position is out of range.
        return playlist == null ? null : playlist.getItem(position);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist may share nothing with the old one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false), clickListener, contextListener);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // The playlist is not null here, since with no playlist the count is 0 and nothing is
        // bound.
        boolean current = playlist.isCurrentIndex(position);
        // A position with no item shows blank text.
        holder.title.setText(item == null ? "" : item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item == null ? "" : item.description);
        // 0 means no icon: a Paused current track shows pause, any other state except Stopped
        // shows play, and every other row shows none.
        int mark = 0;
        if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            mark = android.R.drawable.ic_media_pause;
        } else if (current && playlist.playerState != AudioService.PlayerState.Stopped) {
            mark = android.R.drawable.ic_media_play;
        }
        holder.state.setImageResource(mark);
        // INVISIBLE keeps the icon's space, so the text does not shift between rows.
        holder.state.setVisibility(mark == 0 ? View.INVISIBLE : View.VISIBLE);
        // Lets the row layout style the current track through the activated state.
        holder.itemView.setActivated(current);
    }

    public static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row, final AdapterClickListener clickListener, final AdapterContextListener contextListener) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            state = row.findViewById(android.R.id.icon);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is
                    // pending; it is passed on as is.
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                    // The context menu listener gets the same adapter position, which may also be
                    // NO_POSITION.
                    contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
