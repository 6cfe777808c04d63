package com.garladex.elawadi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream's server for its status page, "/7.html" on the stream's host and port: one
 * line of seven comma-separated values (current listeners, server status, peak, max, unique
 * listeners, bitrate, current song) inside html tags.
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
    /** The page has no body or not seven values. */
    static final int NOT_A_STATUS_PAGE = -3;
    /** A value that should be a number is not. */
    static final int BAD_NUMBER = -1;
    /** The page could not be fetched; asking again later may work. */
    static final int NOT_FETCHED = -2;

    private static final Pattern BODY =
        Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int MAX_PAGE_CHARS = 8192;
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private String url;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html"));
        }
        catch (IOException e) {
            errorCode = NOT_FETCHED;
            return null;
        }
        Matcher body = BODY.matcher(page);
        String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
        if (values.length < 7) {
            errorCode = NOT_A_STATUS_PAGE;
            return null;
        }
        try {
            return new StreamInfo(number(values[0]), number(values[1]), number(values[2]), number(values[3]),
                                  number(values[4]), number(values[5]), values[6].trim());
        }
        catch (NumberFormatException e) {
            errorCode = BAD_NUMBER;
            return null;
        }
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }

    /**
     * Reads at most MAX_PAGE_CHARS, as a server that does not know the page may send its stream.
     */
    private static String fetch(URL pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the page, not its stream, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            return page.toString();
        }
        finally {
            connection.disconnect();
        }
    }

    /**
     * The stream's url goes with the error, so the screen can keep it and not ask that stream again.
     */
    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
