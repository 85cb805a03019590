package com.wellemex.amritmaan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the Shoutcast v1 status page (7.html) of a live stream's server. The page body holds seven
 * comma separated fields: current listeners, stream status, peak, max, unique listeners, bitrate
 * and song title. The server sends this page only to browsers, so a browser User-Agent is used.
 * One callback is made: onShoutcastInfo, or onHtmlResult with -1 when the page could not be read,
 * -3 when it is not a status page, and the HTTP status otherwise.
 */
public class OnlineInfoTask extends BackgroundTask<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);

        void onHtmlResult(String html, int code);
    }

    private static final int UNREADABLE = -1;
    private static final int NOT_A_STATUS_PAGE = -3;
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    private final Listener listener;
    private String html;
    private int code;

    public OnlineInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            html = page.toString();
        } catch (IOException e) {
            code = UNREADABLE;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        ShoutcastInfo info = parse(html);
        if (info == null) {
            code = NOT_A_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onShoutcastInfo(info);
        } else {
            listener.onHtmlResult(html, code);
        }
    }

    /**
     * Returns null unless the body holds at least seven fields whose first six are numbers. An empty
     * number counts as 0 and an empty song title stays empty; commas after the sixth field belong
     * to the song title.
     */
    private static ShoutcastInfo parse(String page) {
        String lowerCase = page.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        int end = lowerCase.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]),
                    number(fields[4]), number(fields[5]), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        String value = field.trim();
        return value.length() == 0 ? 0 : Integer.parseInt(value);
    }
}
