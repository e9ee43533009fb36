package com.Talrivia.jennie.solo.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded metadata of an asset through its AssetFileDescriptor, which it closes.
 */
class AssetFetchTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetFetchTask(final StreamInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(final AssetFileDescriptor... assets) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return StreamMetadata.empty();
        } finally {
            try {
                retriever.release();
                assets[0].close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }
}
