package com.Talrivia.jennie.solo.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A cancellable task that finds a track's metadata off the main thread and hands it to its
 * listener. A cancelled task hands nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    private final StreamInfoListener listener;

    TrackInfoTask(final StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        listener.streamInfoRetrieved(metadata);
    }

    /**
     * The embedded tags that a retriever holds a data source for: "artist - title", and the
     * bitrate. Without a title or artist it finds nothing.
     */
    static StreamMetadata readTags(final MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && artist == null) {
            return StreamMetadata.empty();
        }
        final String streamTitle = artist == null ? title : title == null ? artist : artist + " - " + title;
        return new StreamMetadata(streamTitle, 0, 0, 0, 0, 0,
                bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0);
    }
}
