/*
 * Fetches a live stream's status page from the stream URL and turns it into a ShoutcastMetadata.
 * doInBackground leaves the URL and an error code in fields, which onPostExecute reads after it to
 * report the failure. Every run ends in onFetched; onFetchError comes just before it when nothing
 * usable came back.
 */
package com.ixlerel.dev14624.app1091379;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, "/7.html" on the stream's host and port. Its body,
 * possibly wrapped in html and body tags, is one line:
 * currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle.
 */
final class ShoutcastMetadataTask extends MetadataTask<String, ShoutcastMetadata> {

    interface Listener {
        void onFetched(ShoutcastMetadata metadata);

        /**
         * The status page of the stream at fetchUrl could not be had: networkResponseCode is -1
         * when the host did not answer, -2 when the page does not read as a status line, -3 when
         * the host answered with a status other than 200. onFetched(ShoutcastMetadata.empty())
         * follows, so the item's own info is shown.
         */
        void onFetchError(String fetchUrl, int networkResponseCode);
    }

    private final Listener listener;
    /**
     * Set by doInBackground for onPostExecute; errorCode matters only when the result is null.
     */
    private String fetchUrl;
    private int errorCode;

    ShoutcastMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        fetchUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(fetchUrl);
            // Keeps protocol, host and port and swaps the path: a stream at host:8000/live gives
            // host:8000/7.html; a URL with no port keeps -1, which means the protocol's default
            // port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // A SHOUTcast server answers with the stream itself unless the client is a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; any status but 200 is error -3.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                return null;
            }
            // in is closed only on the normal path; disconnect in finally releases the connection
            // either way.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            ShoutcastMetadata metadata = parse(body.toString("UTF-8"));
            if (metadata == null) {
                errorCode = -2;
            }
            // null, with code -2, when the body is not a status line.
            return metadata;
        } catch (IOException e) {
            // Any I/O failure, a malformed URL included since MalformedURLException is an
            // IOException, counts as the host not answering.
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static ShoutcastMetadata parse(String body) {
        // Tags are stripped first, and the split stops at seven parts so commas in the song title
        // stay in it: 12,1,40,100,9,128,Artist, Song inside html and body tags gives 12 listeners,
        // status 1, bitrate 128 and the title Artist, Song.
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven parts is not a status line.
        if (fields.length != 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Each number is trimmed, so spaces after the commas are allowed; one non-integer
                // field rejects the whole line.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ShoutcastMetadata(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6]);
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // A null result is reported as an error and then replaced by empty(), so onFetched never
        // receives null.
        if (metadata == null) {
            listener.onFetchError(fetchUrl, errorCode);
            metadata = ShoutcastMetadata.empty();
        }
        listener.onFetched(metadata);
    }
}
