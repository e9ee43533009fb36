/*
 * The background step derives the status page URL from the stream URL, reads a capped body and
 * hands it to parse. Any network, HTTP or format failure gives StreamMetadata.empty() instead, and
 * the base class passes either result to the listener.
 */
package com.Talrivia.jennie.solo.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's Shoutcast status page, /7.html on the stream's host and port, and reads
 * its one line: current listeners, status, peak, max and unique listeners, bitrate, song title.
 */
class UrlFetchTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * The size check comes before each write, so the body can pass this cap by up to one 4096-byte
     * buffer before reading stops.
     */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    interface LoadListener {
        void onResult(TrackResult result);

        void onPathReady(String path, int code);
    }

    UrlFetchTask(final StreamInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(final String... urls) {
        HttpURLConnection connection = null;
        try {
            final URL stream = new URL(urls[0]);
            final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200 gives the empty result without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int count;
                // The loop ends at end of stream, at the size cap, or on cancellation, and
                // AsyncTask discards the result of a cancelled task.
                while ((count = in.read(buffer)) > 0 && body.size() < MAX_PAGE_BYTES && !isCancelled()) {
                    body.write(buffer, 0, count);
                }
            }
            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            // A malformed URL, a timeout or a missing urls[0] ends here.
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads a 7.html page, "...<body>1,1,5,100,3,128,Artist - Song</body>...". A body with fewer
     * than seven fields, or numbers that are not numbers, reads as StreamMetadata.empty(). The
     * song title may hold commas.
     */
    static StreamMetadata parse(final String page) {
        String text = page;
        final String lower = page.toLowerCase(Locale.US);
        final int body = lower.indexOf("<body>");
        if (body >= 0) {
            final int end = lower.indexOf("</body>", body);
            // The tags are found in the lowercased copy, but the original page is cut, so the
            // title keeps its case. Without a closing tag the text runs to the end of the page,
            // and without <body> the whole page is read.
            text = page.substring(body + "<body>".length(), end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps any commas after the sixth inside the title, so
        // 1,1,5,100,3,128,Artist, Song splits into exactly seven fields.
        final String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            // The page's field order differs from the constructor's: status is field 1, current
            // listeners 0, peak 2, max 3, unique 4 and bitrate 5.
            return new StreamMetadata(fields[6].trim(), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}
