/*
 * Stand-in server (not part of the app): stands in for the remote track host, the podcast feed
 * host and the Shoutcast server, which can't be had here. It serves the files of one folder under
 * /files/<name>, a live stream at /stream (silent MP3 frames for as long as a client reads) and
 * the Shoutcast v1 status page /7.html, which reports the stream's real current state: listeners
 * connected to /stream now, their peak and unique addresses, and the maximum, bitrate and song
 * title from its settings (system properties standin.max, standin.bitrate, standin.song).
 *
 * Run: java stubs/server/StandInServer.java [port] [folder]   (defaults 8370 and stubs/www)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    public static final int MAX_LISTENERS = Integer.getInteger("standin.max", 32);
    public static final int BITRATE = Integer.getInteger("standin.bitrate", 128);
    public static final String SONG = System.getProperty("standin.song", "Stand-in Band - Silent Song");

    // One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, no CRC, no padding: the header and zeros,
    // which decode as 26 ms of silence.
    private static final byte[] SILENT_FRAME = new byte[417];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final File folder;
    private final List<String> listeners = new ArrayList<String>();
    private int peakListeners;
    private volatile boolean stopped;

    private StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        server.createContext("/stream", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStream(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveStatus(exchange);
            }
        });
    }

    public static StandInServer start(int port, File folder) throws IOException {
        StandInServer standIn = new StandInServer(port, folder);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        stopped = true;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.length() == 0 || name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".xml") ? "application/rss+xml"
                : name.endsWith(".html") ? "text/html"
                : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (!stopped) {
                out.write(SILENT_FRAME);
                out.flush();
                Thread.sleep(26);
            }
        } catch (IOException e) {
            // the listener went away
        } catch (InterruptedException e) {
            // the server stops
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        int current;
        int peak;
        int unique;
        synchronized (listeners) {
            current = listeners.size();
            peak = peakListeners;
            Set<String> addresses = new HashSet<String>(listeners);
            unique = addresses.size();
        }
        // The stream's own source is always connected, so the status is 1 (up).
        String page = "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + ","
                + unique + "," + BITRATE + "," + SONG + "</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8370;
        File folder = new File(args.length > 1 ? args[1] : "stubs/www");
        start(port, folder);
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }
}
