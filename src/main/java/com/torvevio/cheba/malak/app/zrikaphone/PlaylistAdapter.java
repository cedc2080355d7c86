package com.torvevio.cheba.malak.app.zrikaphone;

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
 * One row per track of the playlist: its title, in bold for the current track, and beside the
 * current track a mark of the play state (play while preparing or playing, pause when paused).
 * A tap goes to the ItemClickListener, a long press opens the row's context menu, which the
 * ItemContextListener fills. The chosen item reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        /**
         * The position is -1 when the row no longer stands for a track.
         */
        void onItemClick(int position);
    }

    public interface ItemContextListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
                           final ItemContextListener contextListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new RowHolder(this.inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        final boolean current = this.playlist.isCurrentTrack(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        int mark = 0;
        if (current && this.playlist.playbackState != null) {
            switch (this.playlist.playbackState) {
                case Preparing:
                case Playing:
                    mark = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    mark = android.R.drawable.ic_media_pause;
                    break;
                default:
                    break;
            }
        }
        if (mark != 0) {
            holder.state.setImageResource(mark);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setImageDrawable(null);
            holder.state.setVisibility(View.GONE);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        RowHolder(final View view) {
            super(view);
            this.title = (TextView)view.findViewById(R.id.audio_row_title);
            this.state = (ImageView)view.findViewById(R.id.audio_row_state);
            view.setOnClickListener(this);
            // Also makes the row long-clickable; the window shows the menu built here.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            PlaylistAdapter.this.contextListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
        }
    }
}
