/*
 * Tests ImageDownloader against a local HttpServer that serves one 3×2 PNG in three ways: with a
 * Content-Length, with an unknown length, or only after the releaseSlow latch opens. The
 * downloader uses a disk cache in a temp folder and a HashMap memory cache. The tests cover a
 * download that is decoded, written to disk and then served from memory; failed downloads that
 * give no callback and leave no file; and rules that drop a callback once its key is removed or
 * asked for another URL.
 */
package bindui.extra;

import static bindui.extra.TaskTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private DiskCache disk;
    private ImageDownloader downloader;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps blocked slow handlers from stalling the other responses.
        server.setExecutor(Executors.newCachedThreadPool());
        // The handler's length argument to sendResponseHeaders is the full size, so a
        // Content-Length is sent.
        server.createContext("/image.png", ex -> send(ex, bytes, bytes.length));
        // A length of 0 makes HttpServer send a chunked body with no Content-Length.
        server.createContext("/chunked.png", ex -> send(ex, bytes, 0));
        server.createContext("/slow.png", ex -> {
            try {
                releaseSlow.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            send(ex, bytes, bytes.length);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The limit of 1 MiB is far above one small PNG, so no trim happens here.
        disk = DiskCache.DiskCacheFabric.newCache(tmp.newFolder("images"), 1 << 20);
        final Map<String, Bitmap> memory = new HashMap<String, Bitmap>();
        downloader = new ImageDownloader.ImageDownloaderBuilder()
                .setDiskCache(disk)
                .setMemoryCache(new ImageDownloader.MemoryCache<String, Bitmap>() {
                    public Bitmap get(String key) { return memory.get(key); }
                    public void put(String key, Bitmap value) { memory.put(key, value); }
                })
                .build();
    }

    private static void send(HttpExchange ex, byte[] bytes, long length) throws IOException {
        ex.sendResponseHeaders(200, length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @After
    public void tearDown() {
        // Opening the latch frees any handler threads still waiting, so stopping the server does
        // not leave them blocked.
        releaseSlow.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsDecodesAndCachesThenAnswersFromMemory() throws Exception {
        String url = base + "/image.png";
        List<Bitmap> first = new ArrayList<Bitmap>();
        downloader.requestDownload(new Object(), url, first::add);
        // The callback arrives later from the background download, so the test polls for it.
        assertTrue(await(() -> !first.isEmpty()));
        assertEquals(3, first.get(0).getWidth());
        assertEquals(2, first.get(0).getHeight());
        assertTrue(disk.get(url).exists());

        List<Bitmap> second = new ArrayList<Bitmap>();
        downloader.requestDownload(new Object(), url, second::add);
        // Checked with no wait: the memory cache answers during the call with the same Bitmap
        // object.
        assertSame(first.get(0), second.get(0));
    }

    @Test
    public void unknownLengthAndMissingImagesGiveNoCallbackAndNoFile() throws Exception {
        List<Bitmap> got = new ArrayList<Bitmap>();
        downloader.requestDownload(new Object(), base + "/chunked.png", got::add);
        downloader.requestDownload(new Object(), base + "/missing.png", got::add);
        // Waits a full second and expects nothing. A chunked reply without a length and a 404 both
        // yield no callback.
        assertFalse(await(() -> !got.isEmpty(), 1000));
        assertFalse(disk.get(base + "/chunked.png").exists());
        assertFalse(disk.get(base + "/missing.png").exists());
        // Any file made during a failed download is deleted, leaving the cache directory empty.
        assertTrue(await(() -> disk.getDirectory().list().length == 0));
    }

    @Test
    public void removalOrANewerRequestDropsTheOlderCallback() throws Exception {
        List<Bitmap> warm = new ArrayList<Bitmap>();
        downloader.requestDownload(new Object(), base + "/image.png", warm::add);
        assertTrue(await(() -> !warm.isEmpty()));

        List<Bitmap> dropped = new ArrayList<Bitmap>();
        Object removed = new Object();
        // Each slow URL has its own query, so every request is a separate download and cache
        // entry.
        downloader.requestDownload(removed, base + "/slow.png?removed", dropped::add);
        // Removed while its response is still blocked, so its result must never arrive.
        downloader.removeFromQueue(removed);

        Object row = new Object();
        List<Bitmap> newer = new ArrayList<Bitmap>();
        downloader.requestDownload(row, base + "/slow.png?older", dropped::add);
        // Same key, so the newer request replaces the older one's callback.
        downloader.requestDownload(row, base + "/slow.png?newer", newer::add);

        // A recycled row whose new image is already in memory must not get its old one later.
        Object recycled = new Object();
        List<Bitmap> fromMemory = new ArrayList<Bitmap>();
        downloader.requestDownload(recycled, base + "/slow.png?stale", dropped::add);
        // The memory hit is delivered at once and also supersedes the pending slow request for the
        // same key.
        downloader.requestDownload(recycled, base + "/image.png", fromMemory::add);
        assertEquals(1, fromMemory.size());

        // Opening the latch lets every slow response finish. Only the newest request for row calls
        // back, and no dropped callback fires within a second.
        releaseSlow.countDown();
        assertTrue(await(() -> !newer.isEmpty()));
        assertFalse(await(() -> !dropped.isEmpty(), 1000));
    }
}
