/*
 * Runs the resumable downloader against a local socket server that serves a fixed 5000-byte body
 * and honours open-ended Range headers. Each test builds a fresh downloader on a temporary cache
 * folder. The tests cover a whole download, a cancelled download resumed from its partial cache
 * file, lock release after a failed or pre-cancelled download, and the purge of old cache files.
 * The handler logs every Range header into ranges, and progress collects every reported fraction,
 * so tests can assert exactly what was requested and reported.
 */
package com.cyroza.engine.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cyroza.engine.TestNet;
import com.cyroza.engine.download.client.DefaultHttpClient;
import com.cyroza.engine.download.params.HttpParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ResumableDownloaderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each byte is filled with its own index cut to a byte, so a reassembled file must match this
     * exact pattern byte for byte.
     */
    private final byte[] body = new byte[5000];
    /**
     * These lists are copy-on-write because the server handler and the progress callback may run
     * on threads other than the test's.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private String url;
    private File cacheDir;
    private File dest;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server = TestNet.serve(this::answer);
        url = "http://127.0.0.1:" + server.getLocalPort() + "/file.bin";
        cacheDir = folder.newFolder("cache");
        dest = new File(folder.getRoot(), "out/file.bin");
    }

    @After
    public void tearDown() throws IOException {
        TestNet.stop(server);
    }

    // Honours "Range: bytes=N-"; any other path is missing
    private void answer(String method, String target, Map<String, String> headers, OutputStream out) throws IOException {
        if (!target.endsWith("/file.bin")) {
            TestNet.reply(out, 404, new byte[0]);
            return;
        }
        String range = headers.get("range");
        // A missing header is stored as the string "null", which is the first entry that
        // cancelledDownloadResumesFromCache expects.
        ranges.add(String.valueOf(range));
        // For "bytes=1500-" the text between index 6 and the trailing dash is "1500", so the reply
        // is a 206 carrying the last 3500 bytes; with no header the reply is a 200 carrying all
        // 5000.
        int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
        TestNet.reply(out, range == null ? 200 : 206, Arrays.copyOfRange(body, from, body.length));
    }

    private ResumableDownloader downloader(int maxCacheFiles) {
        return new ResumableDownloader.Builder().setCacheDir(cacheDir).setMaxCacheFiles(maxCacheFiles)
                .setHttpClient(new DefaultHttpClient(new HttpParams())).build();
    }

    @Test
    public void downloadsWholeFile() throws Exception {
        assertTrue(downloader(0).download(url, dest, progress::add, new AtomicBoolean()));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void cancelledDownloadResumesFromCache() throws Exception {
        AtomicBoolean cancel = new AtomicBoolean();
        // The listener raises the cancel flag once progress reaches 0.3, so the download stops
        // part way, reports false and leaves the destination uncreated.
        assertFalse(downloader(0).download(url, dest, p -> cancel.set(p >= 0.3f), cancel));
        assertFalse(dest.exists());
        // The partial data stays in the cache folder, named after the URL's hash code.
        File partial = new File(cacheDir, String.valueOf(url.hashCode()));
        long cached = partial.length();
        assertTrue(cached > 0 && cached < body.length);

        assertTrue(downloader(0).download(url, dest, progress::add, new AtomicBoolean()));
        // The first request carried no Range header, and the resume asks only for the missing
        // tail; with 1500 bytes cached, the second entry is "bytes=1500-".
        assertEquals(Arrays.asList("null", "bytes=" + cached + "-"), ranges);
        // The first report after resuming already counts the cached bytes, so 1500 of 5000 gives
        // 0.3.
        assertEquals((float) cached / body.length, progress.get(0), 1e-6f);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void otherStatusOrEarlyCancelFreesCache() throws Exception {
        String missing = url.replace("file.bin", "none");
        // The 404 path throws, and a cancel flag that is already set makes the download return
        // false.
        assertThrows(IOException.class, () -> downloader(0).download(missing, dest, progress::add, new AtomicBoolean()));
        assertFalse(downloader(0).download(url, dest, progress::add, new AtomicBoolean(true)));
        for (String cached : new String[] {missing, url}) {
            // Opening in append mode creates the file if it is absent. tryLock throws inside the
            // same JVM while an overlapping lock is still held, so a non-null lock shows the
            // downloader released the cache file in both cases.
            try (FileOutputStream cache = new FileOutputStream(new File(cacheDir, String.valueOf(cached.hashCode())), true)) {
                assertNotNull(cache.getChannel().tryLock());
            }
        }
    }

    @Test
    public void purgeRemovesOldestUnlockedTenth() throws Exception {
        // 29 files, as the finished download's cache file may be listed and then renamed away
        // (lastModified 0) before the sort; the first tenth then still reaches old[1].
        File[] old = new File[29];
        for (int i = 0; i < old.length; i++) {
            old[i] = new File(cacheDir, "old" + i);
            Files.write(old[i].toPath(), new byte[1]);
            // Modification times rise with the index, so old[0] is the oldest file and old[28] the
            // newest.
            old[i].setLastModified(1000000L * (i + 1));
        }
        // The lock on the oldest file is held for the whole wait, so old[0] surviving shows that
        // the purge skips locked files.
        try (FileOutputStream inUse = new FileOutputStream(old[0], true); FileLock lock = inUse.getChannel().lock()) {
            assertTrue(downloader(20).download(url, dest, progress::add, new AtomicBoolean()));
            // The test cannot rely on the purge being finished when download returns. It polls
            // every 20 ms, for up to 5 s, until old[1] is gone.
            for (long end = System.currentTimeMillis() + 5000; old[1].exists() && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
        }
        assertTrue(old[0].exists());
        assertFalse(old[1].exists());
        // old[3] surviving shows that the purge removes only the oldest tenth, rather than cutting
        // the folder down to the limit of 20.
        assertTrue(old[3].exists());
    }
}
