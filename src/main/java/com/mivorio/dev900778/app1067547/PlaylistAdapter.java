package com.mivorio.dev900778.app1067547;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track: a tap plays the track, a long press opens its context
 * menu. The current track's row is in bold, with the playlist's playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ItemLongClickListener {
        /** Fills the context menu of the track at index. */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at index; null when there is none. */
    Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.state.setText(current ? playlist.playerState.name() : "");
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
