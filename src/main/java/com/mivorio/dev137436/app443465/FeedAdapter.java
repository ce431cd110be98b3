/*
 * RecyclerView adapter over a cursor of feed videos. swapCursor replaces the cursor and refreshes
 * the list, and getItemCount follows the cursor's row count. Each bind moves the cursor to its row
 * and copies the title and description columns into that row's text views.
 */
package com.mivorio.dev137436.app443465;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the videos of the feed loader's cursor, one youtube_feed_row each with its title and
 * description. The loader owns the cursors, so a swapped-out cursor is not closed here.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    private Cursor cursor;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }

    public void swapCursor(Cursor newCursor) {
        // Swapping in the same cursor does nothing, which avoids a full rebind. A null cursor
        // empties the list through getItemCount.
        if (newCursor != cursor) {
            cursor = newCursor;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_feed_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        // Column indexes are looked up on every bind. getColumnIndexOrThrow throws when the cursor
        // lacks the TITLE or DESCRIPTION column.
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.VideoTable.TITLE)));
        holder.description.setText(cursor.getString(cursor.getColumnIndexOrThrow(YouTubeContract.VideoTable.DESCRIPTION)));
    }
}
