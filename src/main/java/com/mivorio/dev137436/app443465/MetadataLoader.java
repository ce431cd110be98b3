/*
 * Reads track tags from an asset file descriptor on a background thread and hands the result to a
 * MetadataListener on the main thread. doInBackground extracts only the first descriptor it is
 * given. onPostExecute delivers the metadata unless the task was cancelled, and onCancelled drops
 * the listener so nothing is delivered afterwards. A null descriptor, or a runtime error while
 * reading, yields TrackMetadata.empty() instead of null.
 */
package com.mivorio.dev137436.app443465;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoTask {
    private MetadataListener listener;

    public MetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    private static TrackMetadata extractMetadata(AssetFileDescriptor... descriptor) {
        // A null first descriptor returns empty metadata without creating a retriever.
        if (descriptor[0] == null)
            return TrackMetadata.empty();
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        try {
            // Offset and length limit the retriever to this asset's byte range, because an asset
            // descriptor can point into a larger file such as the APK.
            mmr.setDataSource(
                    descriptor[0].getFileDescriptor(),
                    descriptor[0].getStartOffset(),
                    descriptor[0].getLength()
            );

            return new TrackMetadata.TrackMetadataBuilder()
                    .setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(
                            (mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ?
                                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                    mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
                    )
                    .setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setAuthor(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR))
                    .setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // The finally block runs on success and on failure, so the native retriever is
                // freed even when the try block returns a built result.
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return TrackMetadata.empty();
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        return extractMetadata(descriptors);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A cancelled task or a cleared listener means the result is dropped.
        if (isCancelled() || listener == null)
            return;

        listener.onMetadataReceived(metadata);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
