/*
 * Serves /7.html from a local HttpServer whose HTTP status and body each case sets, runs
 * OnlineInfoTask on a stream URL at that server, and records the listener's callbacks in fields
 * for the asserts. One case checks the seven comma-separated fields of a status page, including
 * blank ones; the other checks the code that each kind of failure reports.
 */
package com.wellemex.amritmaan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/** The status page rules, against a server whose 7.html each case sets. */
@RunWith(RobolectricTestRunner.class)
public class OnlineInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the handler runs on the server's thread: status and page are written by the
     * test and read there, and userAgent goes the other way round.
     */
    private volatile int status;
    private volatile String page;
    private volatile String userAgent;

    /**
     * Results of the last lookUp, reset to null first, so a null means that callback never fired.
     */
    private ShoutcastInfo info;
    private String html;
    private Integer code;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, which stream() reads back; a backlog of 0 uses the system
        // default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
                // The announced length is the UTF-8 byte count, which differs from the character
                // count for non-ASCII pages.
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Sets the response before starting the task, waits for the background work with get, which
     * throws TimeoutException after 10 seconds, then idles because AsyncTask delivers results to
     * the listener on the main looper.
     */
    private void lookUp(int httpStatus, String statusPage, String streamUrl) throws Exception {
        status = httpStatus;
        page = statusPage;
        info = null;
        html = null;
        code = null;
        OnlineInfoTask task = new OnlineInfoTask(new OnlineInfoTask.Listener() {
            @Override
            public void onShoutcastInfo(ShoutcastInfo result) {
                info = result;
            }

            @Override
            public void onHtmlResult(String text, int resultCode) {
                html = text;
                code = resultCode;
            }
        });
        task.execute(streamUrl);
        task.get(10, TimeUnit.SECONDS);
        TestSupport.idle();
    }

    private String stream() {
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void readsTheSevenFieldsWithMissingOnesBlank() throws Exception {
        // Text before the body is ignored. Everything after the sixth comma is the title, so its
        // own comma survives: 3,1,7,50,2,96 fill the six numbers and Band - Song, Part 2 is the
        // title.
        lookUp(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,7,50,2,96,Band - Song, Part 2</body></html>",
                stream());
        // A null code means onHtmlResult was not called for this lookup.
        assertNull(code);
        // The request must carry a browser-like User-Agent.
        assertTrue(userAgent.startsWith("Mozilla/"));
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Band - Song, Part 2", info.getSongTitle());

        // a server without a source: empty numbers count as 0, no song is an empty title
        lookUp(200, "<html><body>0,0,4,32,,,</body></html>", stream());
        assertNull(code);
        assertEquals(0, info.streamStatus);
        assertEquals(4, info.peakListeners);
        assertEquals(0, info.bitrate);
        assertEquals("", info.getSongTitle());
    }

    @Test
    public void failuresReportTheirCode() throws Exception {
        String notStatus = "<html><body>It works!</body></html>";
        lookUp(200, notStatus, stream());
        assertNull(info);
        assertEquals(-3, (int) code);
        assertEquals(notStatus, html);

        lookUp(200, "<html><body>1,1,x,32,1,128,Song</body></html>", stream());
        assertEquals(-3, (int) code);

        lookUp(200, "<html><body>1,1,2,32</body></html>", stream());
        assertEquals(-3, (int) code);

        lookUp(404, "not found", stream());
        assertNull(info);
        assertEquals(404, (int) code);

        // nothing listens on port 1
        lookUp(200, "", "http://localhost:1/stream");
        assertNull(info);
        assertEquals(-1, (int) code);
        assertNull(html);
    }
}
