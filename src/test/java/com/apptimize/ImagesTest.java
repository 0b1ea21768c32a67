/*
 * Robolectric tests of the image pipeline behind visual changes: a loader's fetcher downloads an
 * image from a local ImageServer, writes it to a cache directory on disk and keeps a drawable in
 * memory, and later loads or config checks are expected to reuse those copies instead of the
 * server. setUp gives each test a fresh server and runs setup, and tearDown closes the server and
 * clears the static fields, so no test sees another's loader or store. Most tests build a private
 * loader on a single-thread executor and drain it before asserting, so queued fetches have
 * finished, and server.requests counts the downloads that reached the server. The last two tests
 * cover the multi-URL SetFetcher and BitmapDiffer.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private ImageServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new ImageServer();
        context = RuntimeEnvironment.getApplication();
        // loader() and several tests read objects this call creates, so it must run before them.
        Apptimize.setup(context, "key");
    }

    @After
    public void tearDown() {
        server.close();
        // Without clearing these, the next test's setup could find and reuse this test's objects.
        Apptimize.H = null;
        Apptimize.configStore = null;
        Apptimize.activityTracker = null;
    }

    /**
     * Encodes a solid bitmap of the given size as PNG bytes; tests tell images apart by the
     * decoded width or height, e.g. the 2x5 image read back with height 5. PNG is lossless, so the
     * quality argument of 100 has no effect.
     */
    static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A visual change that gives an image property (the blank type of SchemeSet) the URI. */
    static List<PathStep> change(Object uri) throws Exception {
        // Calling toString lets callers pass a URI or any string, such as the malformed values in
        // the bad-value test. The result is one step holding one action.
        JSONObject action = new JSONObject().put("name", "src").put("type", "").put("value", uri.toString());
        return PathStep.parse(new JSONArray().put(new JSONObject().put("actions", new JSONArray().put(action))));
    }

    /**
     * Records which callback the loader chose: passed stays null until called, then becomes true
     * on run or false on cancel. volatile makes a write from another thread visible to the test
     * thread.
     */
    static class Result extends Task {
        volatile Boolean passed;

        @Override
        public void run() {
            passed = true;
        }

        @Override
        public void cancel() {
            passed = false;
        }
    }

    /** A loader as setup builds it, on a queue the test can wait for. */
    private ImageLoader loader(ExecutorService io) {
        // Passing the executor in lets a test call drain() on it and so wait for every fetch this
        // loader queued.
        return new ImageLoader(context, io, new RequestConfig(Apptimize.H.getDispatcher()), Apptimize.H);
    }

    private static void drain(ExecutorService io) throws InterruptedException {
        // shutdown stops new tasks but lets queued ones finish; awaitTermination waits up to 20
        // seconds and the assert fails the test if work is still running. The executor cannot take
        // new tasks afterwards.
        io.shutdown();
        assertTrue(io.awaitTermination(20, TimeUnit.SECONDS));
    }

    private File fileOf(ImageLoader loader, URI uri) {
        // Builds the same path the fetcher uses, cache directory plus toFileName(uri), so a test
        // can check for the file without reading it.
        return new File(ImageCache.getCacheDir(context), loader.bitmapFetcher.toFileName(uri));
    }

    @Test
    public void downloadedImageIsKeptOnDiskAndInMemory() throws Exception {
        // The shared loader's executor is not reachable here, so the loop polls every 10 ms, at
        // most 500 times, about 5 seconds.
        ImageLoader loader = Apptimize.activityTracker.imageLoader;
        URI uri = server.put("/img/a.png", png(4, 3, Color.RED));
        loader.bitmapFetcher.load(uri);
        for (int i = 0; i < 500 && !loader.cachedDrawables.containsKey(uri); i++) {
            Thread.sleep(10);
        }
        BitmapDrawable drawable = (BitmapDrawable) loader.cachedDrawables.get(uri);
        assertEquals(4, drawable.getBitmap().getWidth());
        // getUri must map the drawable back to the very URI instance it was loaded for.
        assertSame(uri, loader.newCallbackHandle().getUri(drawable));
        assertTrue(fileOf(loader, uri).exists());
        Result result = new Result();
        // The change points at the cached URI; passed is TRUE and the request count stays 1, so
        // the load was satisfied without a second download.
        loader.load(change(uri), result);
        assertEquals(Boolean.TRUE, result.passed);
        assertEquals(1, server.requests.get());
    }

    @Test
    public void storedConfigTakesItsImagesFromDiskWithoutTheServer() throws Exception {
        URI uri = server.put("/img/b.png", png(2, 5, Color.BLUE));
        ExecutorService io = Executors.newSingleThreadExecutor();
        loader(io).bitmapFetcher.load(uri);
        drain(io);
        // With the server closed, any further request would fail, so the image can only come from
        // disk.
        server.close();

        final List<PathStep> changes = change(uri);
        // A minimal config: revision 1, no keys, and its only actions the image change.
        JsonAction config = new JsonAction() {
            @Override
            protected JSONObject toJson() {
                return new JSONObject();
            }

            @Override
            public int getRevision() {
                return 1;
            }

            @Override
            public List<String> getKeys() {
                return Collections.emptyList();
            }

            @Override
            public List<PathStep> getActions() {
                return changes;
            }
        };
        ImageLoader restarted = loader(Executors.newSingleThreadExecutor());
        Result result = new Result();
        // The fresh loader has nothing in memory; the drawable it ends up with has height 5, from
        // the 2x5 PNG written by the first loader.
        restarted.check(LoadPriority.CACHED, config, null, result);
        assertEquals(Boolean.TRUE, result.passed);
        assertEquals(5, ((BitmapDrawable) restarted.cachedDrawables.get(uri)).getBitmap().getHeight());
        assertEquals(1, server.requests.get());
    }

    @Test
    public void reappliedConfigIsPublishedOnlyAfterItsImagesLoad() throws Exception {
        URI uri = server.put("/img/c.png", png(3, 3, Color.BLACK));
        ExecutorService io = Executors.newSingleThreadExecutor();
        loader(io).bitmapFetcher.load(uri);
        drain(io);
        ApptimizeConfig config = EngineTest.config(1, Collections.<ExperimentConfig>emptyList(),
                Collections.<ExperimentBucket>emptyList());
        config.getActions().addAll(change(uri));
        // The image is already on disk from the private loader; the assert below shows the shared
        // loader has not put it in memory after this update.
        EngineTest.update(config);
        ImageLoader images = Apptimize.activityTracker.imageLoader;
        assertFalse(images.cachedDrawables.containsKey(uri));

        // the reapplied config reads the image from disk: it is in memory when the config is published
        AtomicBoolean loadedWhenPublished = new AtomicBoolean();
        Apptimize.configStore.addListener(snapshot -> loadedWhenPublished.set(images.cachedDrawables.containsKey(uri)));
        ConfigSnapshot old = Apptimize.configStore.getConfigSnapshot();
        // Changing a user attribute makes the stored config apply again, and the listener records
        // whether the drawable was in memory at that publication.
        Apptimize.setUserAttribute("plan", "gold");
        EngineTest.await(old);
        assertTrue(loadedWhenPublished.get());
    }

    @Test
    public void badImageValueIsSkippedAndTheNextConfigIsPublished() throws Exception {
        // Neither value names a fetchable image: the first is not a valid URI and the second is a
        // relative path with no scheme or host.
        String[] values = {"not a uri", "img/a.png"};
        for (int i = 0; i < values.length; i++) {
            ApptimizeConfig config = EngineTest.config(i + 1, Collections.<ExperimentConfig>emptyList(),
                    Collections.<ExperimentBucket>emptyList());
            config.getActions().addAll(change(values[i]));
            // Revisions run 1 then 2; assertSame checks that each update still published its own
            // config object despite the bad value.
            assertSame(config, EngineTest.update(config).getDataRoot());
        }
    }

    @Test
    public void storedImageIsLoadedAgainWithoutTheServer() throws Exception {
        URI uri = server.put("/img/d.png", png(1, 1, Color.RED));
        ExecutorService io = Executors.newSingleThreadExecutor();
        ImageLoader loader = loader(io);
        loader.bitmapFetcher.load(uri);
        // Both loads queue on one thread; the second runs after the first has stored the image, so
        // the server sees one request.
        loader.bitmapFetcher.load(uri);
        drain(io);
        assertEquals(1, server.requests.get());
        assertTrue(loader.cachedDrawables.containsKey(uri));
    }

    @Test
    public void missingImageIsRetriedOnceTheServerHasIt() throws Exception {
        URI uri = server.uri("/img/none.png");
        ExecutorService io = Executors.newSingleThreadExecutor();
        ImageLoader loader = loader(io);
        loader.bitmapFetcher.load(uri);
        // An empty task submitted and awaited on the single-thread executor means the earlier
        // fetch has ended, without shutting down an executor used again below.
        io.submit(() -> { }).get();
        assertFalse(loader.cachedDrawables.containsKey(uri));
        // A failed download leaves no file behind that a later load could take for the image.
        assertFalse(fileOf(loader, uri).exists());
        // The scheme names are blank, so load() fetches nothing and reports success for the missing image.
        Result result = new Result();
        loader.load(change(uri), result);
        assertEquals(Boolean.TRUE, result.passed);
        server.put("/img/none.png", png(1, 1, Color.GREEN));
        loader.bitmapFetcher.load(uri);
        drain(io);
        // Two requests: the failed one and the retry, so the earlier failure did not stop a new
        // fetch.
        assertEquals(2, server.requests.get());
        assertTrue(loader.cachedDrawables.containsKey(uri));
    }

    @Test
    public void urisDifferingInSlashAndUnderscoreKeepTheirOwnFiles() throws Exception {
        // These paths differ only in slash versus underscore; a file naming that turned slashes
        // into underscores would give both one name. Heights 2 and 4 show each file holds its own
        // image.
        URI slash = server.put("/a/b.png", png(1, 2, Color.RED));
        URI underscore = server.put("/a_b.png", png(3, 4, Color.RED));
        ExecutorService io = Executors.newSingleThreadExecutor();
        ImageLoader loader = loader(io);
        loader.bitmapFetcher.load(slash);
        loader.bitmapFetcher.load(underscore);
        drain(io);
        assertEquals(2, loader.bitmapFetcher.readFromDisk(slash).getHeight());
        assertEquals(4, loader.bitmapFetcher.readFromDisk(underscore).getHeight());
    }

    @Test
    public void multiUrlFetchWarnsPastAMissingUrlOrFailsOnIt() throws Exception {
        // The set URL serves a JSON array of two strings; the second URL is never put on the
        // server.
        String set = server.put("/sets/a", "[\"x\",\"y\"]".getBytes("UTF-8")).toString();
        List<String> urls = Arrays.asList(set, server.uri("/sets/none").toString());
        final BlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();
        CompletionCallback callback = new CompletionCallback() {
            @Override
            public Runnable success() {
                return () -> outcomes.add("success");
            }

            @Override
            public Runnable failure() {
                return () -> outcomes.add("failure");
            }
        };
        // Runnable::run runs each task it is handed at once on the handing thread.
        SetFetcher fetcher = new SetFetcher(Executors.newCachedThreadPool(), Runnable::run);
        fetcher.fetch(urls, callback, FailurePolicy.WARN);
        // Under WARN the missing URL does not stop success, and the present URL's strings are
        // stored as a set.
        assertEquals("success", outcomes.poll(20, TimeUnit.SECONDS));
        assertEquals(new HashSet<String>(Arrays.asList("x", "y")), fetcher.results.get(set));
        fetcher.fetch(urls, callback, FailurePolicy.FAIL);
        assertEquals("failure", outcomes.poll(20, TimeUnit.SECONDS));
        // Nothing more arrives within 200 ms, so each fetch reported one outcome.
        assertNull(outcomes.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void bitmapDifferFindsTheChangedRectangle() {
        BitmapDiffer differ = new BitmapDiffer();
        Bitmap frame = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.WHITE);
        // The first frame has nothing to compare with, so the whole 10x8 area counts as changed;
        // an identical copy then gives null.
        assertEquals(new Rect(0, 0, 10, 8), differ.computeChangedRect(frame));
        assertNull(differ.computeChangedRect(frame.copy(Bitmap.Config.ARGB_8888, true)));

        Bitmap next = frame.copy(Bitmap.Config.ARGB_8888, true);
        next.setPixel(2, 3, Color.BLACK);
        next.setPixel(6, 5, Color.BLACK);
        // Changed pixels at (2,3) and (6,5) give the bounding box left 2, top 3, and exclusive
        // right 7 and bottom 6.
        assertEquals(new Rect(2, 3, 7, 6), differ.computeChangedRect(next));
        // A frame of a different size, 20x8, is reported as changed in full.
        assertEquals(new Rect(0, 0, 20, 8), differ.computeChangedRect(Bitmap.createBitmap(20, 8,
                Bitmap.Config.ARGB_8888)));
    }
}
