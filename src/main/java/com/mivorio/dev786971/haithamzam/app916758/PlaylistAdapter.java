/*
 * Shows the items of a Playlist as RecyclerView rows, each with a title, an optional description
 * and a marker for the current track. Rows are inflated from one fixed layout. Each ViewHolder
 * forwards taps and context-menu creation, with the row's adapter position, to the two listeners
 * given at construction. Row content is read from the playlist only at bind time, so rows redraw
 * only after setPlaylist or another notify call once the playlist or its play state changes.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemViewHolder>{

    private ItemClickListener clickListener;
    private ContextMenuListener contextMenuListener;
    /**
     * Decides in onBindViewHolder whether descriptions are parsed as HTML and shown as plain text.
     */
    private boolean htmlDescriptions;

    public interface ItemClickListener {
        void onItemClick(final int itemIndex);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(final ContextMenu menu, final int itemIndex);
    }

    Playlist playlist;

    private LayoutInflater inflater;
    private final int layoutResId;
    /**
     * Format string for untitled tracks, filled with the one-based track number.
     */
    private String trackLabel;

    public final class ItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarker = null;

        public ItemViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            playMarker = itemView.findViewById(R.id.play_marker);
        }

        @Override
        public final void onClick(View view) {
            // getAdapterPosition reflects pending adapter updates, so the index passed on matches
            // the playlist as the adapter currently sees it.
            final int position = getAdapterPosition();
            clickListener.onItemClick(position);
        }

        @Override
        public final void onCreateContextMenu(
                final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            final int position = getAdapterPosition();
            contextMenuListener.onItemContextMenu(menu, position);
        }
    }

    public PlaylistAdapter(
            final Context context,
            final ItemClickListener clickListener,
            final ContextMenuListener contextMenuListener,
            Playlist p) {
        inflater = LayoutInflater.from(context);
        this.playlist = p;
        this.layoutResId = R.layout.audio_list_row_audio485366;
        this.trackLabel = context.getResources().getString(R.string.track_n);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    /**
     * Rebinds every row, because the count, any title or the current-track marker may change with
     * the new playlist.
     */
    public final void setPlaylist(Playlist p) {
        this.playlist = p;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // A null playlist shows as an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final void onBindViewHolder(ItemViewHolder holder, int position) {
        if (playlist != null && holder != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                if (holder.titleView != null) {
                    final String title = item.title;
                    // The title falls back in three steps. First comes the item's own non-empty
                    // title. Otherwise, when the list has more than one item, it uses the track
                    // label with the one-based number, so position 2 shows as "Track 3" under the
                    // built-in format. Otherwise it uses the single-track default string.
                    if (title != null && title.length() > 0)
                        holder.titleView.setText(title);
                    else if (this.getItemCount() > 1)
                        holder.titleView.setText(String.format(trackLabel != null ? trackLabel : "Track %d", position + 1));
                    else
                        holder.titleView.setText(R.string.single_track_default_title);
                }

                if (holder.descriptionView != null) {
                    if(this.htmlDescriptions) {
                        if (item.description != null && item.description.length() > 0) {
                            // Html.fromHtml parses the markup and toString keeps only its text, so
                            // tags such as <b> are dropped rather than styled.
                            holder.descriptionView.setText(Html.fromHtml(item.description).toString());
                            holder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            // The text is cleared because holders are recycled and may still show
                            // an earlier row's description. GONE collapses the row to the title
                            // alone.
                            holder.descriptionView.setText("");
                            holder.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (item.description != null && item.description.length() > 0) {
                            holder.descriptionView.setText(item.description);
                            holder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            holder.descriptionView.setText("");
                            holder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                if (holder.playMarker != null ) {
                    if (playlist.isCurrent(position)) {
                        // Stopped shows the stop icon and Paused shows the pause icon. Any other
                        // state, such as Playing, shows the play icon.
                        if (playlist.playState == AudioService.PlayState.Stopped)
                            holder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                        else if (playlist.playState == AudioService.PlayState.Paused)
                            holder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        else
                            holder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);

                        holder.playMarker.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the marker's space in the row's layout.
                        holder.playMarker.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // A null item still gets a row naming its position, so the gap is visible instead
                // of a blank row or one left over from recycling.
                if (holder.titleView != null)
                    holder.titleView.setText("Error: item " + position + " is null");
                if (holder.descriptionView != null)
                    holder.descriptionView.setText("");
            }
        }
    }

    @Override
    public final ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(this.layoutResId, viewGroup, false);
        return new ItemViewHolder(itemView);
    }
}
