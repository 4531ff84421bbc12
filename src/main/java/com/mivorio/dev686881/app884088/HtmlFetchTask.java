package com.mivorio.dev686881.app884088;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the status page 7.html at the root of a live stream's server.
 */
final class HtmlFetchTask extends TrackInfoTask<String, TrackMetadata> {

    interface StatusListener {
        void onMetadata(TrackMetadata metadata);

        /**
         * url is the stream address; status -1: fetch or HTTP error, -2: cancelled, -3: unreadable page.
         */
        void onStatus(String url, int status);
    }

    private final StatusListener listener;
    private String url;
    private int status = -1;

    HtmlFetchTask(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // SHOUTcast servers send the page, not the stream, only to browsers.
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (conn.getResponseCode() == 200) {
                    Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
                    String page = scanner.hasNext() ? scanner.next() : "";
                    status = -3;
                    return TrackMetadata.parse(page);
                }
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onMetadata(metadata);
        } else {
            listener.onStatus(url, status);
            listener.onMetadata(TrackMetadata.empty());
        }
    }

    @Override
    protected void onCancelled(TrackMetadata metadata) {
        listener.onStatus(url, -2);
    }
}
