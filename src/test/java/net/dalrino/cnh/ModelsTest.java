/*
 * Checks the model layer without any activity: the parser on the shared feed and on an inline
 * document, the cache's date order and neighbour lookups, removal of deleted entries and exclusion
 * of undated ones, favorites saved and read back, and how ComicsAdapter groups comics into rows.
 * Loads go through CyanideCache's static entry points with the application context. They finish on
 * background threads, so each load is followed by idleUntilLoaded before the cache is read, and
 * every test starts from the base class's emptied cache.
 */
package net.dalrino.cnh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.dalrino.cnh.Adapters.ComicsAdapter;
import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideComic;
import net.dalrino.cnh.Models.CyanideEntry;
import net.dalrino.cnh.Models.CyanideFeedParser;
import net.dalrino.cnh.Models.CyanideShort;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the lists rest on: the feed parser, the entries' dates, the cache and the months. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest extends AppTest {
    /**
     * Id of the newest comic in the shared feed; the deletion and favorites tests look it up
     * directly.
     */
    private static final String NEWEST = "tag:comics.example,2026-11-20T08:00:00Z";
    /**
     * Robolectric's application serves as the context that the cache saves and reads with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Collects titles in list order so a whole ordering can be compared in one assertion.
     */
    static List<String> titles(List<? extends CyanideEntry> entries) {
        List<String> titles = new ArrayList<>();
        for (CyanideEntry entry : entries)
            titles.add(entry.title);
        return titles;
    }

    /**
     * A date of epoch zero asks for everything since then, so all comics and shorts in the served
     * feed are loaded.
     */
    private void loadWholeFeed() throws InterruptedException {
        CyanideCache.loadComicsAndShortsSince(new Date(0), context);
        idleUntilLoaded();
    }

    /**
     * Deleted entries stay in the comic and short lists with deletedDate set; the last comic and
     * the last short are the deleted ones. News holds only the two articles.
     */
    @Test
    public void parserSortsCategoriesAndDeletedEntriesGoToComicsAndShortsOnly() throws Exception {
        CyanideFeedParser parser = new CyanideFeedParser(new FileInputStream("stubs/feed.xml"));
        assertEquals(6, parser.getComics().size());
        assertEquals(3, parser.getShorts().size());
        assertEquals(List.of("Book tour", "New shirts"), titles(parser.getNewsArticles()));
        assertNotNull(parser.getComics().get(5).deletedDate);
        assertNotNull(parser.getShorts().get(2).deletedDate);
    }

    /**
     * The feed-level title, the related link with a child element and the markup inside rights
     * must all be skipped without disturbing the entry. Worked number: the updated time has a
     * +0100 offset, so midnight in that zone reads back as 23:00 UTC of the day before.
     */
    @Test
    public void parserReadsLinksAuthorAndDatesAndSkipsUnknownTags() throws Exception {
        String feed = "<feed><title>skipped</title><entry>"
                + "<id>tag:comics.example,2026-01-02T03:04:05Z</id><title>A</title>"
                + "<rights>all <b>reserved</b></rights>"
                + "<link rel=\"related\" href=\"http://comics.example/other\"><x/></link>"
                + "<link rel=\"alternate\" href=\"http://comics.example/a\"/>"
                + "<link rel=\"enclosure\" href=\"http://comics.example/a.png\"/>"
                + "<author><uri>http://comics.example/ann</uri><name>Ann</name></author>"
                + "<created>2026-01-02T03:04:05Z</created><updated>2026-01-03T00:00:00+0100</updated>"
                + "<category term=\"comic\"/></entry>"
                + "<entry><id>tag:comics.example,2026-01-01T00:00:00Z</id><link href=\"http://comics.example/b\"/><category term=\"comic\"/></entry></feed>";
        // The second entry has only an id, a link without rel and a category, so missing fields
        // must not stop the parse.
        List<CyanideComic> comics = new CyanideFeedParser(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8))).getComics();
        // A link without rel is the alternate one.
        assertEquals("http://comics.example/b", comics.get(1).webUrl);
        CyanideComic comic = comics.get(0);
        assertEquals("A", comic.title);
        assertEquals("http://comics.example/a", comic.webUrl);
        assertEquals("http://comics.example/a.png", comic.comicImageUrl);
        assertEquals("Ann", comic.authorName);
        assertEquals(Date.from(Instant.parse("2026-01-02T03:04:05Z")), comic.created);
        assertEquals(Date.from(Instant.parse("2026-01-02T23:00:00Z")), comic.lastUpdated);
        assertNull(comic.deletedDate);
    }

    /**
     * Five of the six parsed comics remain because one is deleted. sorted.get(3) is the comic
     * whose created date must come from the timestamp in its id. The deleted comic's id must find
     * nothing.
     */
    @Test
    public void cacheSortsNewestFirstAndTakesAMissingCreatedDateFromTheId() throws Exception {
        loadWholeFeed();
        List<CyanideComic> sorted = CyanideCache.comicCache.getAllSortedByDate();
        assertEquals(List.of("Sleepy robot", "Lost umbrella", "Haunted toaster", "Moon picnic", "First day"), titles(sorted));
        assertEquals(Date.from(Instant.parse("2026-10-01T08:00:00Z")), sorted.get(3).created);
        assertNull(CyanideCache.comicCache.get("tag:comics.example,2026-08-01T08:00:00Z"));

        // getNext moves toward newer and getPrevious toward older; at either end each returns the
        // comic it was given.
        assertEquals(sorted.get(0), CyanideCache.comicCache.getNext(sorted.get(0)));
        assertEquals(sorted.get(0), CyanideCache.comicCache.getNext(sorted.get(1)));
        assertEquals(sorted.get(4), CyanideCache.comicCache.getPrevious(sorted.get(4)));
        assertEquals(sorted.get(1), CyanideCache.comicCache.getPrevious(sorted.get(0)));
        assertEquals(sorted.get(0), CyanideCache.comicCache.getNewest());
        assertEquals(sorted.get(4), CyanideCache.comicCache.getOldest());

        // An entry with no date that can be read has no place in the order, and stays out.
        serve(Paths.get("src/test/resources/undated.xml"));
        // A second load on top of the first leaves the titles unchanged, so the undated entry
        // never entered the order.
        loadWholeFeed();
        assertEquals(titles(sorted), titles(CyanideCache.comicCache.getAllSortedByDate()));
    }

    /**
     * In deleted.xml the newest comic carries a deleted date. An incremental load removes the
     * cached copy, and the next comic becomes the newest.
     */
    @Test
    public void aDeletedEntryRemovesTheCachedOne() throws Exception {
        loadWholeFeed();
        assertNotNull(CyanideCache.comicCache.get(NEWEST));
        serve(Paths.get("src/test/resources/deleted.xml"));
        CyanideCache.loadNewComicsAndShorts(context);
        idleUntilLoaded();
        assertNull(CyanideCache.comicCache.get(NEWEST));
        assertEquals("Lost umbrella", CyanideCache.comicCache.getNewest().title);
    }

    /**
     * favoritedAt is set directly on a cached comic and short, then persisted. After the round
     * trip, loadFromDisk into an empty cache must rebuild all five comics with their marks, and
     * only the marked comic is listed as a favorite.
     */
    @Test
    public void favoritesComeBackOnEntriesReadFromDisk() throws Exception {
        loadWholeFeed();
        Date marked = new Date(1000);
        CyanideCache.comicCache.get(NEWEST).favoritedAt = marked;
        CyanideShort firstShort = CyanideCache.shortCache.getNewest();
        firstShort.favoritedAt = marked;
        CyanideCache.persistFavorites(context);

        // Favorites are saved again before the feed's entries are back in the cache.
        emptyCache();
        CyanideCache.loadFavorites(context);
        CyanideCache.persistFavorites(context);
        emptyCache();
        CyanideCache.loadFromDisk(context);
        assertEquals(5, CyanideCache.comicCache.getAll().size());
        assertEquals(marked, CyanideCache.comicCache.get(NEWEST).favoritedAt);
        assertEquals(marked, CyanideCache.shortCache.get(firstShort.id).favoritedAt);
        assertEquals(List.of("Sleepy robot"), titles(CyanideCache.comicCache.getAllFavoritesSortedByDate()));
    }

    /**
     * The adapter is built before any load and starts with zero rows. It holds four rows after the
     * load without any further call.
     */
    @Test
    public void theNewestMonthShowsFlatAndEachOlderMonthFoldsIntoOneRow() throws Exception {
        ComicsAdapter adapter = new ComicsAdapter(context, null);
        assertEquals(0, adapter.getItemCount());
        loadWholeFeed();
        // interfaceComics mixes row types: a CyanideComic for each comic of the newest month, and
        // a List for each older month. It is read by reflection and cast row by row.
        List<Object> rows = ReflectionHelpers.getField(adapter, "interfaceComics");
        assertEquals(4, rows.size());
        assertEquals("Sleepy robot", ((CyanideComic) rows.get(0)).title);
        assertEquals("Lost umbrella", ((CyanideComic) rows.get(1)).title);
        assertEquals(List.of("Haunted toaster", "Moon picnic"), titles((List<CyanideComic>) rows.get(2)));
        assertEquals(List.of("First day"), titles((List<CyanideComic>) rows.get(3)));
        // getItemViewType gives 1 for a month row and 0 for a single comic.
        assertEquals(1, adapter.getItemViewType(2));
        assertEquals(0, adapter.getItemViewType(1));
    }
}
