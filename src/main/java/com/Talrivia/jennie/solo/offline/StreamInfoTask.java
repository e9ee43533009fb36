/*
 * The background step runs readTags with a Source that points the retriever at the first given
 * URI, and the inherited onPostExecute passes the result on.
 */
package com.Talrivia.jennie.solo.offline;

import java.util.HashMap;

/**
 * Reads the embedded metadata of a file, or of a stream at a web URL.
 */
class StreamInfoTask extends TrackInfoTask<String> {
    StreamInfoTask(final StreamInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(final String... uris) {
        return readTags(retriever -> {
            // Only uris[0] is read. A web URL takes the overload with a header map, here empty,
            // and any other string, such as a file path, takes the plain one.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
        });
    }
}
