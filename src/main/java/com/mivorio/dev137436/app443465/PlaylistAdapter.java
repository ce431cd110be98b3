/*
 * Binds a Playlist to RecyclerView rows, each showing a title, an optional description and a
 * marker on the current track whose icon follows the playlist's playback state. Rows are
 * TrackViewHolder instances. They forward clicks and context-menu creation, with the row's adapter
 * position, to the two callbacks given to the constructor. setPlaylist swaps the data and redraws
 * all rows, and a null playlist shows no rows.
 */
package com.mivorio.dev137436.app443465;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {


    private boolean useHtml;

    private final int rowLayoutId;

    private ItemClickListener itemClickListener;

    Playlist playlist;

    private ContextMenuCallback contextMenuListener;

    private LayoutInflater layoutInflater;

    private String trackLabel;

    public PlaylistAdapter(
            Context context,
            ItemClickListener itemClickListener,
            ContextMenuCallback contextMenuListener,
            Playlist playlist
    )
    {
        this.layoutInflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutId = R.layout.audio_list_row_radio87191;
        // Format string for untitled rows; onBindViewHolder fills it with the 1-based position.
        this.trackLabel = context.getResources().getString(R.string.track_n);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist reports zero rows, so no row is bound while no data is set.
        return playlist != null ? playlist.getItemCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position itself, so an item's id changes when items shift.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackViewHolder td = (TrackViewHolder) holder;

        // The playlist can be null until setPlaylist supplies one; binding then leaves the row
        // untouched.
        if (playlist == null || td == null)
            return;

        AudioItem item = playlist.getItem(position);
        if (item == null) {
            // A missing item shows an error title instead of throwing, and clears the description
            // so no text from a recycled row remains.
            if (td.titleView != null) td.titleView.setText("Error: item " + position + " is null");
            if (td.descriptionView != null) td.descriptionView.setText("");
            return;
        }

        if (td.titleView != null) {
            // The item's own title is used first. Otherwise, with more than one row, the label is
            // formatted with position + 1, so position 2 of 5 gives "Track 3" with the fallback
            // pattern. A lone untitled item gets a fixed single-track title.
            if (item.title != null && item.title.length() > 0)
                td.titleView.setText(item.title);
            else if (getItemCount() > 1)
                td.titleView.setText(
                        String.format(trackLabel != null ? trackLabel : "Track %d", position + 1)
                );
            else
                td.titleView.setText(R.string.single_track_default_title);
        }

        if (td.descriptionView != null) {
            if (useHtml) {
                if (item.description != null && item.description.length() > 0) {
                    // Html.fromHtml parses the markup and toString drops its styling, leaving
                    // plain text.
                    td.descriptionView.setText(Html.fromHtml(item.description).toString());
                    td.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    // An empty description is cleared, since recycled rows still hold old text,
                    // and set to GONE so the row collapses to its title.
                    td.descriptionView.setText("");
                    td.descriptionView.setVisibility(View.GONE);
                }
            } else {
                if (item.description != null && item.description.length() > 0) {
                    td.descriptionView.setText(item.description);
                    td.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    td.descriptionView.setText("");
                    td.descriptionView.setVisibility(View.GONE);
                }
            }
        }

        if (td.playMarkerView != null) {
            // Only the current index shows the marker: Stopped and Paused each get their own icon,
            // and any other state gets the play icon.
            if (playlist.isCurrentIndex(position)) {
                if (playlist.playbackState == AudioService.PlaybackState.Stopped)
                    td.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                else if (playlist.playbackState == AudioService.PlaybackState.Paused)
                    td.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                else
                    td.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);

                td.playMarkerView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned
                // across rows.
                td.playMarkerView.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving attachment to RecyclerView.
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayoutId, parent, false);
        return new TrackViewHolder(view);
    }

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ContextMenuCallback {
        void onContextMenuRequested(ContextMenu menu, int position);
    }

    public final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        public TrackViewHolder(View v) {
            super(v);
            // The listeners sit on the whole row, so a tap or long-press anywhere in it reports
            // this row.
            v.setOnClickListener(this);
            v.setOnCreateContextMenuListener(this);
            titleView = (TextView) v.findViewById(R.id.title);
            descriptionView = (TextView) v.findViewById(R.id.description);
            playMarkerView = (ImageView) v.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION (-1) while a data change is still pending
            // layout, and that value is forwarded as is.
            int position = getAdapterPosition();
            itemClickListener.onItemClicked(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onContextMenuRequested(menu, position);
        }
    }
}
