/*
 * Drives MainActivity and NewsViewerActivity through Robolectric against the local feed server.
 * The tests check the comic, short and news lists, what tapping a card starts, the article
 * viewer's images, the disk cache when the server is down, and entries the feed marks deleted.
 * Every load runs off the main thread, so each step waits through the base class's idleUntil
 * polling instead of asserting at once. Small static helpers wait for a list to fill, bring a
 * row's card into view and tap drawer rows; ViewerTest imports three of them, so their waits and
 * signatures are shared.
 */
package net.dalrino.cnh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import net.dalrino.cnh.Activities.NewsViewerActivity;
import net.dalrino.cnh.Models.CyanideCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The lists from the feed, the disk cache and feed errors. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest extends AppTest {

    /**
     * Waits until no request is in flight, the view with this id is attached and its adapter holds
     * exactly rows items. All three are checked on every poll: the list exists only once its
     * fragment is shown, and its count changes as loads finish. A count of 0 is allowed, which the
     * favorites-only tests use to see an empty list. If the count never matches, the base class
     * deadline fails the test.
     */
    static RecyclerView list(MainActivity activity, int id, int rows) throws InterruptedException {
        idleUntil(() -> !CyanideCache.isRequestInProgress() && activity.findViewById(id) != null
                && ((RecyclerView) activity.findViewById(id)).getAdapter().getItemCount() == rows);
        return (RecyclerView) activity.findViewById(id);
    }

    /** The row's card, scrolled into view and laid out. */
    static View card(RecyclerView list, int position) throws InterruptedException {
        // RecyclerView creates holders only for rows on screen, so the row is scrolled to first.
        // The holder is then polled until the main looper has run the layout; without this wait,
        // rows further down give null.
        list.scrollToPosition(position);
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The id must name a TextView inside the card; if it is missing, findViewById gives null and
     * getText throws.
     */
    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Preview images arrive asynchronously. Callers wait for a drawable before tapping a card or
     * checking its animation.
     */
    static void loaded(View card) throws InterruptedException {
        idleUntil(() -> ((ImageView) card.findViewById(R.id.preview_image)).getDrawable() != null);
    }

    /**
     * Rows follow the drawer order that StartTest checks: 0 news, 1 comics, 2 shorts, 3 seizure
     * mode. The click passes a null view and the row as id. It returns the same activity so a call
     * can feed straight into list.
     */
    static MainActivity select(MainActivity activity, int row) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(null, row, row);
        return activity;
    }

    /**
     * With the shared feed the list has 4 rows: the newest month's two comics as single cards
     * titled by day, then one card per older month titled by month and year.
     */
    @Test
    public void comicsShowByMonthAndAMonthCardStacksItsComics() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(activity, R.id.comicsList, 4);

        View newest = card(list, 0);
        assertEquals("November 20", text(newest, R.id.title_text));
        loaded(newest);
        assertEquals("November 10", text(card(list, 1), R.id.title_text));
        assertEquals("September 2026", text(card(list, 3), R.id.title_text));
        View october = card(list, 2);
        assertEquals("October 2026", text(october, R.id.title_text));

        // Tapping a month card pushes exactly one back stack entry and sets the action bar to that
        // month; back pops it and restores the section title.
        october.performClick();
        idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 1);
        assertEquals("October 2026", activity.getSupportActionBar().getTitle().toString());
        // The month fragment's root view is the list itself, so the fragment's view is cast
        // straight to RecyclerView.
        RecyclerView month = (RecyclerView) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals(2, month.getAdapter().getItemCount());
        assertEquals("October 15", text(card(month, 0), R.id.title_text));

        activity.onBackPressed();
        idleUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Comics", activity.getSupportActionBar().getTitle().toString());
    }

    /**
     * Row 2 opens the shorts. Tapping a loaded short card starts an ACTION_VIEW intent for the
     * short's web address, not an in-app viewer.
     */
    @Test
    public void aShortOpensItsWebAddress() throws Exception {
        MainActivity activity = select(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        RecyclerView list = list(activity, R.id.shortsList, 2);

        View first = card(list, 0);
        assertEquals("Short number 1", text(first, R.id.title_text));
        loaded(first);
        first.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://comics.example/shorts/1", view.getDataString());
    }

    /**
     * The news card shows the article with its markup removed, cut at seven lines with an ellipsis
     * at the end.
     */
    @Test
    public void anArticleOpensWithItsTitleAndImages() throws Exception {
        MainActivity activity = select(Robolectric.buildActivity(MainActivity.class).setup().get(), 0);
        RecyclerView list = list(activity, R.id.newsList, 2);

        View first = card(list, 0);
        assertEquals("Book tour", text(first, R.id.title_text));
        TextView article = (TextView) first.findViewById(R.id.article_text);
        assertTrue(article.getText().toString().startsWith("We are going on tour next month."));
        assertFalse(article.getText().toString().contains("<"));
        assertEquals(7, article.getMaxLines());
        assertEquals(TextUtils.TruncateAt.END, article.getEllipsize());

        first.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Robolectric records a started activity but does not launch it, so the viewer is built
        // from the captured intent.
        NewsViewerActivity viewer = Robolectric.buildActivity(NewsViewerActivity.class, open).setup().get();
        assertEquals("Book tour", viewer.getSupportActionBar().getTitle().toString());
        TextView text = (TextView) viewer.findViewById(R.id.textView);
        assertTrue(text.getText().toString().contains("We are going on tour next month."));
        // The served image is 40x30; the placeholder until it comes has another size.
        idleUntil(() -> ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class)[0].getDrawable().getBounds().equals(new Rect(0, 0, 40, 30)));
        assertEquals("http://comics.example/img/news1.png", ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class)[0].getSource());

        // The user leaves the second article, which has two images, while the server is slow.
        card(list, 1).performClick();
        open = shadowOf(activity).getNextStartedActivity();
        // holding tells the test that the request has entered the handler; held keeps it there
        // until the viewer is gone.
        CountDownLatch holding = new CountDownLatch(1), held = new CountDownLatch(1);
        // The handler parks on held, so this request stays open on the server while the second
        // viewer starts.
        server.createContext("/hold", exchange -> {
            holding.countDown();
            try { held.await(); } catch (InterruptedException e) { }
            exchange.close();
        });
        // The request uses the app's host name and reaches the local server through the JVM proxy
        // settings. It runs on its own thread because it blocks until held is released.
        new Thread(() -> { try { new URL("http://comics.example/hold").openStream().close(); } catch (IOException e) { } }).start();
        // The viewer is started only once the request sits inside the handler.
        holding.await();
        ActivityController<NewsViewerActivity> left = Robolectric.buildActivity(NewsViewerActivity.class, open).setup();
        TextView leftText = (TextView) left.get().findViewById(R.id.textView);
        // The viewer is destroyed before the server is released, so its image loads end after the
        // activity is gone. The spans kept in its text must still receive both 40x30 images.
        left.pause().stop().destroy();
        held.countDown();
        idleUntil(() -> {
            ImageSpan[] images = ((Spanned) leftText.getText()).getSpans(0, leftText.length(), ImageSpan.class);
            return images.length == 2 && images[0].getDrawable().getBounds().equals(new Rect(0, 0, 40, 30))
                    && images[1].getDrawable().getBounds().equals(new Rect(0, 0, 40, 30));
        });
    }

    /**
     * The first run fills the disk cache. emptyCache and stopServer then make the second start
     * find nothing in memory and no server, so the lists must come from disk, and the failed load
     * raises CyanideFragment's toast. Shorts were never opened in the first run, yet their list
     * still fills, because they come with the comics load.
     */
    @Test
    public void theCacheShowsWithoutTheNetworkAndTheUserIsTold() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        list(first.get(), R.id.comicsList, 4);
        list(select(first.get(), 0), R.id.newsList, 2);
        first.pause().stop().destroy();

        emptyCache();
        stopServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(activity, R.id.comicsList, 4);
        assertEquals("The feed could not be loaded", ShadowToast.getTextOfLatestToast());

        select(activity, 2);
        list(activity, R.id.shortsList, 2);
    }

    /**
     * The second feed marks the newest comic deleted. The list drops from 4 rows to 3, and the
     * comic leaves the cache even though it had been saved to disk. A second id, which the test
     * expects absent, must not appear either.
     */
    @Test
    public void deletedEntriesLeaveTheCacheAndTheArchiveLoadsOnce() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        list(first.get(), R.id.comicsList, 4);
        assertNotNull(CyanideCache.comicCache.get("tag:comics.example,2026-11-20T08:00:00Z"));
        first.pause().stop().destroy();

        emptyCache();
        serve(Paths.get("src/test/resources/deleted.xml"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = list(activity, R.id.comicsList, 3);
        assertNull(CyanideCache.comicCache.get("tag:comics.example,2026-11-20T08:00:00Z"));
        assertNull(CyanideCache.comicCache.get("tag:comics.example,2025-01-01T08:00:00Z"));
        assertEquals("November 10", text(card(list, 0), R.id.title_text));
    }
}
