/*
 * Reads tags from the byte range of an asset inside the APK, using only the first descriptor
 * passed to execute. Try-with-resources closes that descriptor whatever readTags does. An
 * IOException, including one from close, gives StreamMetadata.empty().
 */
package com.Talrivia.jennie.solo.offline;

import android.content.res.AssetFileDescriptor;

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
        try (AssetFileDescriptor asset = assets[0]) {
            return readTags(retriever -> retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
    }
}
