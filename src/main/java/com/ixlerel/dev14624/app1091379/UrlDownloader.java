/*
 * Streams an HTTP response into a file with progress reports and cancellation. download checks the
 * status and the content type, then copy fills a temporary file buffer by buffer, asking the
 * listener after each buffer whether to stop; only a complete copy is renamed into place.
 */
package com.ixlerel.dev14624.app1091379;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class UrlDownloader {

    public interface ProgressListener {
        /** Number of bytes read between two onProgress calls. */
        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long downloadedBytes);

        /** Content length of the response, -1 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Downloads fromUri with an HTTP GET. The data goes to a temporary file of this transfer's own
     * beside toFile, so a cancelled transfer that is still ending never touches a later one's. It
     * is renamed to toFile only when the download is complete, so an existing toFile is always a
     * whole download. A cancelled download returns normally without toFile; a failed one throws
     * IOException. The temporary file is deleted either way.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        // openConnection does not connect yet; the request goes out at getResponseCode.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Made before the request, in toFile's own directory, so the rename stays on one file
        // system; toFile ep.mp3 gives a name starting with ep.mp3. and ending with .tmp.
        File tempFile = File.createTempFile(toFile.getName() + ".", ".tmp", toFile.getParentFile());
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx throws, e.g. 404 gives a message of 404 followed by the
            // server's reason phrase.
            if (code < 200 || code >= 300) {
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Only the media type is compared, lower-cased and without parameters: text/html;
            // charset=UTF-8 is looked up as text/html, so the set must hold lower-case types.
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength is -1 when the length is unknown or above Integer.MAX_VALUE.
            listener.setTotalBytes(connection.getContentLength());
            // The rename runs only when copy returns true; a cancelled copy returns false and
            // toFile is left as it was.
            if (copy(connection.getInputStream(), tempFile, listener) && !tempFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + tempFile + " to " + toFile);
            }
        } finally {
            connection.disconnect();
            // After a rename tempFile no longer exists and delete does nothing; otherwise it
            // removes the partial data.
            tempFile.delete();
        }
    }

    /**
     * Copies in full buffers, calling onProgress after each one. Returns false when cancelled.
     */
    private static boolean copy(InputStream in, File file, ProgressListener listener) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[listener.getBufferSize()];
            long downloaded = 0;
            int count;
            do {
                // Each round fills the whole buffer unless the stream ends, so onProgress comes at
                // steady byte intervals whatever sizes read returns.
                count = 0;
                // With an 8192-byte buffer, reads of 3000, 3000 and 2192 bytes make one round.
                for (int n; count < buffer.length && (n = in.read(buffer, count, buffer.length - count)) != -1; ) {
                    count += n;
                }
                out.write(buffer, 0, count);
                downloaded += count;
                // Gets the running total: a 20000-byte body with an 8192-byte buffer reports 8192,
                // 16384 and 20000.
                if (listener.onProgress(downloaded)) {
                    return false;
                }
            } while (count == buffer.length);
            return true;
        } finally {
            // Both streams are closed here, the connection's input included, whether the copy
            // ends, is cancelled or fails.
            out.close();
            in.close();
        }
    }
}
