/*
 * Streams an HTTP response into a ".part" file beside the target and renames it to the target only
 * if the transfer ran to the end without being stopped. A non-2xx status or a listed MIME type
 * fails with IOException before any body is read. The callback gets the reported length, progress
 * at intervals of its buffer size and a final count.
 */
package com.mivorio.dev686881.app884088;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies an HTTP resource to a file, reporting progress to a callback that can stop the transfer.
 */
final class Downloader {

    interface DownloadCallback {
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean reportProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    private Downloader() {
    }

    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
            DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        File partFile = new File(toFile.getPath() + ".part");
        try {
            int status = connection.getResponseCode();
            // Redirects are already followed, so a 404 or a leftover 3xx throws here.
            if ((status < 200) || (status >= 300)) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            // "audio/mpeg; charset=x" becomes "audio/mpeg". A missing header gives "", which the
            // caller's list may also contain.
            String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase();
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // getContentLength returns -1 when the length is unknown.
            callback.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long nextReport = 0;
                int count;
                while (!stopped && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // nextReport starts at 0, so the first chunk always reports. With a buffer
                    // size of 65536 the next report comes once downloaded reaches the previous
                    // count plus 65536. A size of 0 or less reports after every read.
                    if (downloaded >= nextReport) {
                        stopped = callback.reportProgress(downloaded);
                        nextReport = downloaded + callback.getBufferSize();
                    }
                }
                if (!stopped) {
                    // A final report after the end of the stream gives the callback the full
                    // count; it is skipped if the callback already stopped the transfer.
                    stopped = callback.reportProgress(downloaded);
                }
            }
            finally {
                out.close();
                in.close();
            }
            // A stopped transfer is not renamed, so the target file is left untouched.
            if (!stopped && !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        }
        finally {
            // The part file is always deleted; after a successful rename it no longer exists, so
            // this does nothing.
            partFile.delete();
            connection.disconnect();
        }
    }
}
