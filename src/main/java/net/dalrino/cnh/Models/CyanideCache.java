/*
 * Keeps process-wide stores of comics, shorts and news articles, fills them from feed downloads
 * and saves them to files. A load method starts a FeedDownloaderTask. Its handleParsing merges the
 * parsed entries into the matching Cache on a background thread, keeps only the newly added ones
 * and writes the caches to disk. onPostExecute then hands those new entries to the registered
 * listeners. All loads share one request counter that drives the loading listeners, and a metadata
 * flag records whether the full comic history has been fetched.
 */
package net.dalrino.cnh.Models;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.dalrino.cnh.Helpers.FeedDownloaderTask;

public class CyanideCache {

    private static final String TAG = "CyanideCache";


    /**
     * These stores are shared by every caller. Each Cache synchronizes its own methods on its
     * instance.
     */
    public static final CyanideCache.Cache<CyanideComic> comicCache = new CyanideCache.Cache<>();
    public static final CyanideCache.Cache<CyanideShort> shortCache = new CyanideCache.Cache<>();
    public static final CyanideCache.Cache<CyanideNewsArticle> newsCache = new CyanideCache.Cache<>();

    /**
     * Backed by WeakHashMap, so a listener stays registered only while something else holds a
     * strong reference to it.
     */
    public static final Set<CyanideComicListener> comicListeners = Collections.newSetFromMap(new WeakHashMap<CyanideComicListener, Boolean>());
    public static final Set<CyanideShortListener> shortListeners = Collections.newSetFromMap(new WeakHashMap<CyanideShortListener, Boolean>());
    public static final Set<CyanideNewsArticleListener> newsListeners = Collections.newSetFromMap(new WeakHashMap<CyanideNewsArticleListener, Boolean>());
    public static final Set<CyanideFeedLoadingListener> loadingListeners = Collections.newSetFromMap(new WeakHashMap<CyanideFeedLoadingListener, Boolean>());


    /**
     * Counts feed requests that have started but not finished. loadingStarted increments it and
     * loadingCompleted decrements it.
     */
    private static int requestsInProgress = 0;



    /**
     * Replaced by the object read in loadFromDisk, or reset to a fresh instance when that read
     * fails.
     */
    private static CacheMetadata metadata = new CacheMetadata();


    public static interface CyanideComicListener {
        void onNewComics(List<CyanideComic> newComics);
    }
    public static interface CyanideShortListener {
        void onNewShorts(List<CyanideShort> newShorts);
    }
    public static interface CyanideNewsArticleListener {
        void onNewNewsArticles(List<CyanideNewsArticle> newNewsArticles);
    }

    public static interface CyanideFeedLoadingListener {
        void onFeedLoadingStatusChanged(boolean isLoading, boolean withError);
    }


    protected static class CacheMetadata implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Set when a load with since 0 merges its results, so loadAllComicsAndShortsIfNeeded skips
         * the full download afterwards.
         */
        public boolean loadedComicsAndShortsFromBeginning;
    }


    /**
     * Stores entries keyed by id, with a newest-first list and a random queue that are built
     * lazily and cleared by invalidateLists whenever add changes the map.
     */
    public static class Cache<T extends CyanideEntry> implements Serializable {
        private static final long serialVersionUID = 1L;

        private Map<String, T> cache;
        private transient List<T> sorted;
        private transient List<T> random;
        private boolean loadedFromBeginning;
        /**
         * Transient, so a deserialized Cache has null here. loadFromDisk only pulls entries out of
         * such a Cache with getAll and merges them into the static one, whose map was set by
         * loadFavorites.
         */
        private transient Map<String, Date> favorites;

        /**
         * add sets this when it derives a created date. loadFromDisk checks it after merging and
         * clears it.
         */
        public Boolean needsRepersist = false;

        private Cache() {
            cache = new HashMap<String, T>();
            sorted = null;
            random = null;
            favorites = new HashMap<String, Date>();
        }

        /**
         * Rebuilds the map from a copy. Ids of cached entries are set to their favoritedAt, or
         * removed when unmarked. Ids not in the cache keep their loaded date, so favorites of
         * entries not yet downloaded survive a save. The copy replaces the field and is returned.
         */
        public synchronized Map<String, Date> getFavorites() {
            favorites = new HashMap<String, Date>(favorites);
            for (Map.Entry<String, T> entry : cache.entrySet()) {
                if (entry.getValue().favoritedAt != null) {
                    favorites.put(entry.getKey(), entry.getValue().favoritedAt);
                } else {
                    favorites.remove(entry.getKey());
                }
            }
            return favorites;
        }
        /**
         * A null map is ignored and the current one kept. The given map is stored as is and
         * consulted by add for entries merged later.
         */
        public synchronized void setFavorites(Map<String, Date> favorites) {
            if (favorites != null) {
                this.favorites = favorites;
            }
        }

        private void invalidateLists() {
            sorted = null;
            random = null;
        }

        public synchronized T get(String id) {
            return cache.get(id);
        }


        /**
         * Returns true only when e is stored under an id that was not present.
         */
        private synchronized boolean add(T e) {
            boolean wasAdded = false;
            // An id already present changes only through a deletion: an entry with deletedDate
            // removes the id from the cache and the favorites. Any other duplicate is ignored and
            // returns false, so the stored version is kept.
            if (get(e.id) != null) {
                if (e.deletedDate != null) {
                    favorites.remove(e.id);
                    cache.remove(e.id);
                    invalidateLists();
                }
            }
            else {
                // A new id that arrives already deleted is not stored.
                if (e.deletedDate == null) {
                    SimpleDateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

                    if (e.created == null) {
                        // Without a created date, the second comma-separated part of the id is
                        // normalized by parsableDate and parsed as the creation time.
                        String createdDateString = CyanideEntry.parsableDate(e.id.split(",")[1]);
                        try {
                            e.created = iso8601format.parse(createdDateString);
                        } catch (ParseException ex) {
                            e.created = null;
                            // Rejects the entry, so every stored entry has a non-null created date
                            // for sorting.
                            return false;
                        }
                        needsRepersist = true;
                    }

                    // Restores the favorite mark from the map loaded by loadFavorites, since
                    // favoritedAt is not serialized with the entry.
                    if (favorites.get(e.id) != null) {
                        e.favoritedAt = favorites.get(e.id);
                    }

                    cache.put(e.id, e);
                    invalidateLists();
                    wasAdded = true;
                }
            }
            return wasAdded;
        }

        /**
         * Returns the entries add accepted, in input order. An empty list means nothing new.
         */
        private synchronized List<T> add(List<T> l) {
            List<T> added = new ArrayList<T>(l.size());
            for (T e : l) {
                if (add(e)) {
                    added.add(e);
                }
            }
            if (added.size() > 0) {
                invalidateLists();
            }
            return added;
        }


        /**
         * Returns null when the cache is empty. Otherwise returns index 0 of the newest-first
         * list.
         */
        public synchronized T getNewest() {
            List<T> list = getAllSortedByDate();

            if (list == null || list.size() == 0) {
                return null;
            }

            return list.get(0);
        }

        public synchronized T getOldest() {
            List<T> list = getAllSortedByDate();

            if (list == null || list.size() == 0) {
                return null;
            }

            return list.get(list.size() - 1);
        }


        /**
         * Sorts the copy from getAll once and reuses it until add calls invalidateLists. Callers
         * receive this shared list, not a copy.
         */
        public synchronized List<T> getAllSortedByDate() {
            if (sorted == null) {
                sorted = getAll();
                Collections.sort(sorted, new Comparator<T>() {
                    @Override
                    public int compare(T lhs, T rhs) {
                        // Comparing rhs to lhs orders by descending date, so index 0 is the newest
                        // entry. It relies on created being non-null, which add guarantees.
                        return rhs.created.compareTo(lhs.created);
                    }
                });
            }

            return sorted;
        }

        /**
         * Built fresh on each call and keeps the newest-first order.
         */
        public synchronized List<T> getAllFavoritesSortedByDate() {
            List<T> favorites = new ArrayList<>();
            for (T entry : getAllSortedByDate()) {
                if (entry.favoritedAt != null) {
                    favorites.add(entry);
                }
            }
            return favorites;
        }

        public synchronized List<T> getAll() {
            return new ArrayList<>(cache.values());
        }


        /**
         * Next means one step newer, a lower index. At index 0 the current entry itself is
         * returned. Example with three entries: getNext(2) returns element 1 and getNext(0)
         * returns element 0.
         */
        public synchronized T getNext(T current) {
            return getNext(getAllSortedByDate().indexOf(current));
        }

        public synchronized T getNext(int currentIndex) {
            int nextIndex = currentIndex - 1;
            if (nextIndex < 0) {
                return getAllSortedByDate().get(currentIndex);
            }
            return getAllSortedByDate().get(nextIndex);
        }

        public synchronized T getPrevious(T current) {
            return getPrevious(getAllSortedByDate().indexOf(current));
        }

        /**
         * Previous means one step older, a higher index. At the last index the current entry is
         * returned. Example with three entries: getPrevious(0) returns element 1 and
         * getPrevious(2) returns element 2.
         */
        public synchronized T getPrevious(int currentIndex) {
            int previousIndex = currentIndex + 1;
            if (previousIndex >= getAllSortedByDate().size()) {
                return getAllSortedByDate().get(currentIndex);
            }
            return getAllSortedByDate().get(previousIndex);
        }

        /**
         * Draws from a shuffled queue, so no entry repeats until all have been handed out. When
         * the queue is empty, or add has cleared it, it is refilled from all entries except
         * current. Example: entries A, B and C with current A give B and C in random order, and
         * the third call refills the queue.
         */
        public synchronized T getRandom(T current) {
            if (random == null || random.isEmpty()) {
                random = new LinkedList<T>(cache.values());
                if (current != null) {
                    random.remove(random.indexOf(current));
                }
                Collections.shuffle(random);
            }

            // Returns null when the refilled queue is empty, for example when the cache holds
            // nothing or only current.
            return random.isEmpty() ? null : random.remove(0);
        }

        /**
         * Uses default serialization while holding the cache's lock, so the non-transient fields
         * are written without a concurrent add. The lists and the favorites map are skipped.
         */
        private synchronized void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
        }

    }










    /**
     * Writes the metadata and then the comic, short and news caches. loadFromDisk reads them back
     * in the same order, so the two methods must change together.
     */
    public static synchronized void persistToDisk(Context context) throws IOException {


        File localCacheFile = new File(context.getExternalCacheDir(), "cyanidecache.ser");
        FileOutputStream fileOut = new FileOutputStream(localCacheFile);
        try {
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(metadata);
            out.writeObject(comicCache);
            out.writeObject(shortCache);
            out.writeObject(newsCache);

        } finally {
            fileOut.close();
        }

    }



    public static synchronized void persistFavorites(Context context) throws IOException {


        // Favorites live in the external files directory, apart from the cache file, so they still
        // load when the cache file is missing or unreadable.
        File localCacheFile = new File(context.getExternalFilesDir(null), "cyanidefavorites.ser");
        FileOutputStream fileOut = new FileOutputStream(localCacheFile);
        try {
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Comics come first, then shorts, matching the read order in loadFavorites. News
            // articles have no favorites here.
            out.writeObject(comicCache.getFavorites());
            out.writeObject(shortCache.getFavorites());

        } finally {
            fileOut.close();
        }

    }

    public static synchronized void loadFromDisk(Context context) {
        // Favorites load first so that add, when it merges the saved entries below, can restore
        // each entry's favoritedAt.
        loadFavorites(context);

        File localCacheFile = new File(context.getExternalCacheDir(), "cyanidecache.ser");
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try {
            fileIn = new FileInputStream(localCacheFile);
            in = new ObjectInputStream(fileIn);

            metadata = (CacheMetadata) in.readObject();

            // The deserialized caches serve only as sources. Their entries go through add, which
            // drops ids already present and derives missing created dates.
            comicCache.add(((Cache<CyanideComic>) in.readObject()).getAll());
            shortCache.add(((Cache<CyanideShort>) in.readObject()).getAll());
            newsCache.add(((Cache<CyanideNewsArticle>) in.readObject()).getAll());

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a missing file on first run, resets metadata so that a full
            // history load is requested again. Entries merged before the failure stay in the
            // caches.
            metadata = new CacheMetadata();
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // If merging derived any created dates, the caches are rewritten by a background task. The
        // flags are reset before it starts.
        if (comicCache.needsRepersist || shortCache.needsRepersist || newsCache.needsRepersist) {
            comicCache.needsRepersist = false;
            shortCache.needsRepersist = false;
            newsCache.needsRepersist = false;

            PersistToDiskTask p = new PersistToDiskTask();
            p.context = context;
            p.execute();
        }
    }



    public static synchronized void loadFavorites(Context context) {


        File localCacheFile = new File(context.getExternalFilesDir(null), "cyanidefavorites.ser");
        FileInputStream fileIn = null;
        ObjectInputStream in = null;
        try {
            fileIn = new FileInputStream(localCacheFile);
            in = new ObjectInputStream(fileIn);


            comicCache.setFavorites((Map<String, Date>) in.readObject());
            shortCache.setFavorites((Map<String, Date>) in.readObject());



        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Each call must be matched by one loadingCompleted. Every loading listener hears that loading
     * began, even when another request is already running.
     */
    private static void loadingStarted() {
        requestsInProgress++;
        for (CyanideFeedLoadingListener loadingListener : loadingListeners) {
            loadingListener.onFeedLoadingStatusChanged(true, false);
        }
    }

    private static void loadingCompleted(boolean error) {
        requestsInProgress--;
        // Listeners hear that loading stopped only when the count reaches zero, with the error
        // flag of the request that finished last. Example: A and B start (count 2), A finishes
        // (count 1, no callback), then B fails (count 0, callback with isLoading false and
        // withError true).
        if (requestsInProgress <= 0) {
            for (CyanideFeedLoadingListener loadingListener : loadingListeners) {
                loadingListener.onFeedLoadingStatusChanged(false, error);
            }
        }
    }


    public static boolean isRequestInProgress() {
        return requestsInProgress != 0;
    }


    public static void loadNewComicsAndShorts(Context context) {
        //Load all comics newer than our latest comic, or if we have 0 comics in cache, start at 1 month ago.
        CyanideEntry newest = comicCache.getNewest();
        if (newest == null) {
            loadOlderComicsAndShorts(context);
        }
        else {
            // Passes the newest comic's created time as the since value. Entries already cached
            // are dropped by add, so only new ones reach the listeners.
            loadComicsAndShortsSince(newest.created, context);
        }
    }


    public static void loadOlderComicsAndShorts(Context c) {
        //Load all comics older than our earliest comic, or if we have 0 comics cached, start at 1 month ago.
        Calendar cal = Calendar.getInstance();
        CyanideEntry oldest = comicCache.getOldest();
        if (oldest != null) {
            cal.setTime(oldest.created);
        }
        // Steps one calendar month back from the oldest comic or from now. Calendar clamps the
        // day, so 31 March becomes the last day of February.
        cal.add(Calendar.MONTH, -1);

        loadComicsAndShortsSince(cal.getTime(), c);
    }


    public static void loadComicsAndShortsSince(Date date, final Context context) {
        // Counted before the URL is built, so both the task path and the malformed-URL path end in
        // a loadingCompleted call.
        loadingStarted();

        // The query takes whole seconds since the epoch. Date(0) gives 0, which marks a
        // full-history load below, and 1500000000500 ms gives 1500000000.
        final long since = date.getTime() / 1000;
        URL requestUrl = null;
        try {
            requestUrl = new URL("http://comics.example/mobile-xml-comics.php?since=" + since);

            new FeedDownloaderTask<ComicAndShortsContainer>() {
                @Override
                protected ComicAndShortsContainer handleParsing(CyanideFeedParser parser) {
                    // Runs on the background thread. It stores only the entries add accepted and
                    // persists them before returning.
                    ComicAndShortsContainer container = new ComicAndShortsContainer();

                    try {
                        container.comics = comicCache.add(parser.getComics());
                        container.shorts = shortCache.add(parser.getShorts());

                        // Reached only after both merges returned, so a full load that fails while
                        // parsing leaves the flag false and can be retried.
                        if (since == 0) {
                            metadata.loadedComicsAndShortsFromBeginning = true;
                        }

                        //Ensure we found any new updates before persisting to disk
                        if (
                                (container.comics != null && !container.comics.isEmpty()) ||
                                        (container.shorts != null && !container.shorts.isEmpty()) ||
                                        since == 0
                                ) {
                            persistToDisk(context);
                        }

                        return container;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // This null reaches onPostExecute and is reported as an error, even when the
                    // persist failure came after entries were already merged.
                    return null;
                }

                @Override
                protected void onPostExecute(ComicAndShortsContainer result) {
                    // Runs on the UI thread. Each listener type is called only when its list of
                    // new entries is non-empty.
                    if (result != null) {
                        if (result.comics != null && !result.comics.isEmpty()) {
                            for (CyanideComicListener l : comicListeners) {
                                l.onNewComics(result.comics);
                            }
                        }

                        if (result.shorts != null && !result.shorts.isEmpty()) {
                            for (CyanideShortListener l : shortListeners) {
                                l.onNewShorts(result.shorts);
                            }
                        }
                    }

                    // result is null when the download, parsing or persisting failed.
                    loadingCompleted(result == null);
                }
            }.execute(requestUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Balances loadingStarted, since no task was started.
            loadingCompleted(true);
        }

    }


    /**
     * Requests the whole history with since 0, unless an earlier full load set the metadata flag
     * that loadFromDisk restores.
     */
    public static void loadAllComicsAndShortsIfNeeded(Context context) {
        if (!metadata.loadedComicsAndShortsFromBeginning) {
            loadComicsAndShortsSince(new Date(0), context);
        }
    }


    /**
     * Follows the same flow as loadComicsAndShortsSince for the news feed, without a since value
     * or metadata flag.
     */
    public static void loadNews(Context c) {
        loadingStarted();

        final Context context = c;

        URL requestUrl = null;
        try {
            requestUrl = new URL("http://comics.example/mobile-xml-news.php");

            new FeedDownloaderTask<List<CyanideNewsArticle>>() {
                @Override
                protected List<CyanideNewsArticle> handleParsing(CyanideFeedParser parser) {

                    try {
                        List<CyanideNewsArticle> articles = newsCache.add(parser.getNewsArticles());

                        // The cache file is written only when add accepted at least one new
                        // article.
                        if (articles != null && !articles.isEmpty()) {
                            persistToDisk(context);
                        }

                        return articles;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(List<CyanideNewsArticle> result) {
                    if (result != null && !result.isEmpty()) {
                        for (CyanideNewsArticleListener l : newsListeners) {
                            l.onNewNewsArticles(result);
                        }
                    }

                    // An empty list is not an error. It means no new articles arrived.
                    loadingCompleted(result == null);
                }
            }.execute(requestUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            loadingCompleted(true);
        }

    }



    /**
     * Carries both lists of newly added entries from the background thread to onPostExecute.
     */
    private static class ComicAndShortsContainer {
        public List<CyanideComic> comics;
        public List<CyanideShort> shorts;
    }


    /**
     * Runs persistToDisk off the caller's thread. context must be set before execute, and an
     * IOException is ignored.
     */
    public static class PersistToDiskTask extends AsyncTask<String, Integer, String> // <DoItInBackground, OnProgressUpdate, OnFinished>
    {
        public Context context;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... params) {
            try {
                persistToDisk(context);
            } catch (IOException e) {}

            return "";
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }


}
