/*
 * Binds a Playlist to RecyclerView rows and turns row gestures into index callbacks.
 * onCreateViewHolder inflates the configured row layout into a RowHolder, which registers itself
 * as the row's click and context-menu listener. onBindViewHolder fills the title, description and
 * state from the playlist entry at that position. Taps and context-menu requests pass the holder's
 * adapter position to the two listeners given at construction, and a listener filling the menu can
 * call addTrackActions for the standard track actions.
 */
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
    /**
     * May be null, in which case getItemCount reports 0 and getItem returns null; it is replaced
     * through setPlaylist.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemLongClickListener longClickListener,
                    Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Adds the download and playback actions that apply to a track to its row's menu, in menu
     * groups 11 to 19, the track's index as item id: download (and play) a track on the web,
     * cancel its download, play its downloaded copy or stream it, rewind or remove the copy, and
     * pause or stop the current track.
     */
    static void addTrackActions(ContextMenu menu, int index, AudioItem item, AudioCacheService cache,
                                boolean current, boolean playing) {
        if (item == null) {
            return;
        }
        // Without a cache service every track counts as neither cached nor downloading, so only
        // the web and current-track actions can appear.
        CacheItem.CacheStatus status = cache != null ? cache.getCacheItem(item.uri).status : CacheItem.CacheStatus.NONE;
        boolean cached = cache != null && cache.isCached(item.uri);
        boolean downloading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        // For example, a remote track that is neither cached nor queued gets both download items,
        // while a live stream never does.
        if (item.isRemote() && !item.kind.isLiveStream() && !cached && !downloading) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        // Playing the downloaded copy takes the place of streaming: a cached track gets item 14
        // only, and a remote current track that is not cached gets neither.
        if (cached) {
            menu.add(14, index, 0, R.string.audio_context_menu_play_downloaded);
        } else if (item.isRemote() && !current) {
            menu.add(15, index, 0, R.string.audio_context_menu_stream);
        }
        if (current && playing) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Rewind needs local data or the current track, while removal needs a cached copy.
        if (cached || current) {
            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
        }
        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
        }
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the new playlist may differ in size and order.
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
        // The null family keeps the view's typeface and switches only the style, so a row that
        // stops being current goes back to normal.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Non-current rows are set to an empty string because a recycled holder would otherwise
        // keep the state text of the row it showed before.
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
            // The position is read when the tap happens, so it reflects inserts and moves made
            // since the row was bound.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            longClickListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
