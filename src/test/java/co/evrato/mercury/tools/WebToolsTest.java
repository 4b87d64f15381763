/*
 * Runs the download and page-reading helpers against a local HTTP server and waits for the answers
 * they send to an Observer. The server is started before and stopped after each test. It serves
 * three bytes at /clip.mp4, POST_PAGE at /p/abc/, and a 404 with no body for any other path. Each
 * Observer callback is queued and then taken in order by next, so the tests can block on work that
 * may finish on another thread.
 */
package co.evrato.mercury.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Observer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads and page reads against a local HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebToolsTest {
    /**
     * The tags vary attribute order and quote style and escape an ampersand as &amp;; the expected
     * result has the entity decoded.
     */
    private static final String POST_PAGE = "<html><head>"
            + "<meta property=\"og:title\" content=\"Example Channel\">"
            + "<meta content=\"https://cdn.example/p.jpg?a=1&amp;b=2\" property=\"og:image\" />"
            + "<meta property='og:video' content='https://cdn.example/p.mp4'></head></html>";

    private HttpServer server;
    private String base;
    /**
     * Counts hits on the clip, so the test can show that the second download made no request.
     */
    private final AtomicInteger videoRequests = new AtomicInteger();
    private final BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(4);
    /**
     * The argument is wrapped in an array because ArrayBlockingQueue refuses null and a failed
     * download answers null; add throws once all four slots are full.
     */
    private final Observer observer = (o, arg) -> answers.add(new Object[]{arg});

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base then reads it from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/clip.mp4") ? new byte[]{1, 2, 3}
                    : path.equals("/p/abc/") ? POST_PAGE.getBytes(StandardCharsets.UTF_8) : new byte[0];
            if (path.equals("/clip.mp4")) videoRequests.incrementAndGet();
            // A length of -1 tells HttpServer there is no body, which matches the 404.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Object next() throws InterruptedException {
        // The timeout makes a missing callback fail the test after ten seconds instead of blocking
        // forever.
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", answer != null);
        return answer[0];
    }

    @Test
    public void downloadsMp4OnceThenServesItFromCache() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadTools.downloadAndCacheMp4(activity, base + "/clip.mp4", observer);
        String path = (String) next();
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(path).toPath()));

        DownloadTools.downloadAndCacheMp4(activity, base + "/clip.mp4", observer);
        assertEquals(path, next());
        assertEquals(1, videoRequests.get());

        // A failing URL gives null and leaves nothing in the cache
        DownloadTools.downloadAndCacheMp4(activity, base + "/missing.mp4", observer);
        assertNull(next());
        // The name checked is the URL's hashCode plus .mp4 in the external cache directory, which
        // is where a cached copy of that URL would be stored.
        assertTrue(!new File(activity.getExternalCacheDir(), (base + "/missing.mp4").hashCode() + ".mp4").exists());
    }

    @Test
    public void readsInstagramPostUrlsFromItsMetaTags() throws Exception {
        InstagramTools.extractPictureAndVideoUrls(base + "/p/abc/", observer);
        assertArrayEquals(new String[]{base + "/p/abc/", "Example Channel",
                "https://cdn.example/p.jpg?a=1&b=2", "https://cdn.example/p.mp4"}, (String[]) next());

        InstagramTools.extractPictureAndVideoUrls(base + "/p/gone/", observer);
        // A page that answers 404 still gives an array, with the URL first and null for the title,
        // image and video.
        assertArrayEquals(new String[]{base + "/p/gone/", null, null, null}, (String[]) next());
    }
}
