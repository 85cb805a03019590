/*
 * Binds each position to the playlist's item at that position. The playlist is read in place, not
 * copied, so changes to it show only once the adapter is notified or setPlaylist is called. Clicks
 * and context menu requests go to the listeners as adapter positions, which getItemAt turns back
 * into items.
 */
package com.wellemex.amritmaan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the playlist's items in rows of the given layout. A row without a title shows its uri.
 * Only the row at the playlist's current index shows the player state.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; each read checks for that, and the list then has no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist; otherwise whatever the playlist returns for that position.
     */
    public AudioItem getItemAt(int position) {
        if (playlist == null) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder row = (RowHolder) holder;
        AudioItem item = getItemAt(position);
        // A position with no item leaves the row's views unbound.
        if (item == null) {
            return;
        }
        if (row.titleView != null) {
            // Example: an item with title "" and uri "track1.mp3" shows "track1.mp3".
            row.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        }
        if (row.descriptionView != null) {
            row.descriptionView.setText(item.description);
        }
        if (row.stateView != null) {
            // Example: with current index 2 and state Paused, row 2 shows the pause icon; every
            // other row, and row 2 when Stopped, hides the icon. INVISIBLE keeps the icon's space,
            // so the text does not shift.
            if (playlist.isPlayingItem(position)
                    && playlist.playerState != AudioService.PlaybackState.Stopped) {
                row.stateView.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
                row.stateView.setVisibility(View.VISIBLE);
            } else {
                row.stateView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        RowHolder(View itemView) {
            super(itemView);
            // Each view is optional in the row layout; findViewById gives null for an id it lacks,
            // and binding skips null views.
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            stateView = itemView.findViewById(R.id.state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
                // updating, and the listener receives it as it is.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
