package net.dalrino.cnh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import net.dalrino.cnh.Fragments.NewsFragment;
import net.dalrino.cnh.Fragments.ShortsFragment;
import net.dalrino.cnh.Models.CyanideCache;

import org.junit.After;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

import stubs.FeedServer;

/**
 * Runs each test against the stand-in feed server (stubs/FeedServer.java), which the JVM's
 * http.proxyHost/http.proxyPort settings put behind the app's addresses, and from an empty
 * CyanideCache: its caches, listeners and counters are static and outlive a test.
 */
public abstract class AppTest {
    protected HttpServer server;

    @Before
    public void startFeedAndEmptyCache() throws Exception {
        emptyCache();
        serve(Paths.get("stubs/feed.xml"));
    }

    @After
    public void stopFeed() {
        stopServer();
    }

    protected void serve(Path data) throws Exception {
        stopServer();
        server = FeedServer.start(Integer.getInteger("feed.port", 18089), data);
    }

    protected void stopServer() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** What a new start of the app finds in memory: nothing. */
    protected static void emptyCache() throws Exception {
        for (CyanideCache.Cache<?> cache : new CyanideCache.Cache<?>[]{CyanideCache.comicCache, CyanideCache.shortCache, CyanideCache.newsCache}) {
            ReflectionHelpers.setField(cache, "cache", new HashMap<>());
            ReflectionHelpers.setField(cache, "favorites", new HashMap<>());
            ReflectionHelpers.setField(cache, "sorted", null);
            ReflectionHelpers.setField(cache, "random", null);
        }
        CyanideCache.comicListeners.clear();
        CyanideCache.shortListeners.clear();
        CyanideCache.newsListeners.clear();
        CyanideCache.loadingListeners.clear();
        ReflectionHelpers.setStaticField(CyanideCache.class, "requestsInProgress", 0);
        ReflectionHelpers.setStaticField(CyanideCache.class, "metadata",
                ReflectionHelpers.callConstructor(Class.forName("net.dalrino.cnh.Models.CyanideCache$CacheMetadata")));
        NewsFragment.reloadedNewsOnce = false;
        ShortsFragment.reloadedShortsOnce = false;
        // Glide keeps the first test's application, and its cache folders, for good.
        ReflectionHelpers.setStaticField(Glide.class, "glide", null);
        ReflectionHelpers.setField(RequestManagerRetriever.get(), "applicationManager", null);
    }

    /** Lets the main looper run, and the feed's background threads answer, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    protected static void idleUntilLoaded() throws InterruptedException {
        idleUntil(() -> !CyanideCache.isRequestInProgress());
    }

    /** Taps the first view under root, depth first, for which the condition holds. */
    @SuppressWarnings("unchecked")
    protected static <V extends View> V find(View root, Class<V> type, java.util.function.Predicate<V> condition) {
        if (type.isInstance(root) && condition.test((V) root))
            return (V) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type, condition);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
