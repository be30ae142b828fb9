/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout resource given to the
 * constructor, and that layout must contain row_title and row_description TextViews. Rows show the
 * track title, with a fallback string when the title is missing, and the description is hidden
 * when empty. The row at the playlist's current index is in bold. Taps and context-menu requests
 * are passed to the two listeners as the row's adapter position at the time of the event.
 * setPlaylist swaps the data and redraws every row.
 */
package com.ixlerel.dev904880.app1151197;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, in the row layout it is given: each track's title and
 * description, the current track in bold. A tap plays the track, a long press opens its context
 * menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    interface TrackClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu for the row at the given adapter position.
     */
    interface TrackContextMenuListener {
        void showContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches the two TextViews, so binding does not search the row on every scroll.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the list is empty; replaced only through setPlaylist.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener,
                     Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh: every row is rebound, including the bold marker, which also covers a
        // change of current track.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are read correctly.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, which is 0 when the playlist is
        // null, so item is set here.
        final AudioItem item = getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : context.getString(R.string.track_has_no_title));
        // Rows keep their bold state until rebound, so a change of current index needs setPlaylist
        // or another notify call to show.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes up no space for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than captured at bind time, so
                // it stays right after rows move without a rebind.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Uses the same position rule as a tap; the listener adds the menu items.
                contextMenuListener.showContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
