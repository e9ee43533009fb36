/*
 * Subclasses fill in doInBackground, StreamInfoTask by calling readTags with a Source. AsyncTask
 * then calls onPostExecute on the main thread, and it passes the result to the listener fixed at
 * construction.
 */
package com.Talrivia.jennie.solo.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A cancellable task that finds a track's metadata off the main thread and hands it to its
 * listener. A cancelled task hands nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {
    private final StreamInfoListener listener;

    /** Points a retriever at a track. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    TrackInfoTask(final StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        listener.streamInfoRetrieved(metadata);
    }

    /**
     * A track's embedded tags: "artist - title", and the bitrate. A track without a title or
     * artist, or one that cannot be read, has none.
     */
    static StreamMetadata readTags(final Source source) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // A bitrate on its own does not count as a find.
            if (title == null && artist == null) {
                return StreamMetadata.empty();
            }
            // With both tags, for example artist Foo and title Bar, the title reads "Foo - Bar".
            // With only one tag, that tag is used alone.
            final String streamTitle = artist == null ? title : title == null ? artist : artist + " - " + title;
            // The retriever reports bits per second, so 128000 becomes 128. A value that is not a
            // number throws NumberFormatException, which the catch below handles.
            return new StreamMetadata(streamTitle, 0, 0, 0, 0, 0,
                    bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0);
        } catch (RuntimeException e) {
            // A source the retriever rejects in setOn ends here too, as does a bad bitrate.
            return StreamMetadata.empty();
        } finally {
            try {
                // This runs on every path, so each call frees its retriever.
                retriever.release();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }
}
