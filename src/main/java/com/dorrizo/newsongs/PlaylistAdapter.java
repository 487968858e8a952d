package com.dorrizo.newsongs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per playlist item, with its title and description. The current item has a bold
 * title on a highlighted background. A tap on a row goes to the OnItemClickListener; a long press
 * opens the activity's context menu, which the OnItemContextMenuListener fills.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Receives a tap on a row. */
    interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** Views of one row and the position it shows. */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        int position;

        RowHolder(final View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    Playlist playlist;

    PlaylistAdapter(final Context context, final OnItemClickListener clickListener,
                    final OnItemContextMenuListener contextMenuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Switches to another playlist and redraws the rows. */
    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(holder.position);
            }
        });
        // A long press shows the context menu of the activity's window, so the activity's
        // onContextItemSelected receives the chosen item.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        holder.position = position;
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setTypeface(Typeface.DEFAULT, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? 0x40808080 : Color.TRANSPARENT);
    }
}
