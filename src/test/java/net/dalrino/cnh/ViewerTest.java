/*
 * Exercises ComicViewerActivity and the main screen's actions: paging and the navigation buttons,
 * favorites from card and viewer, the favorites-only filter, last read, seizure mode and shaking
 * for a random comic. Every test starts from the shared feed, whose five comics, newest first, are
 * in TITLES, so a pager index names its comic. Viewers are built from the intent the main activity
 * tried to start, because Robolectric only records it. Settings are checked in the default shared
 * preferences the app writes.
 */
package net.dalrino.cnh;

import static net.dalrino.cnh.ListsTest.card;
import static net.dalrino.cnh.ListsTest.list;
import static net.dalrino.cnh.ListsTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import net.dalrino.cnh.Activities.ComicViewerActivity;
import net.dalrino.cnh.Activities.NewsViewerActivity;
import net.dalrino.cnh.Fragments.ComicViewerFragment;
import net.dalrino.cnh.Models.CyanideCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The viewer, favorites, the filter, last read, seizure mode, shake. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest extends AppTest {
    /**
     * Titles in pager order: index 0 is the newest comic and index 4 the oldest. page and
     * assertShows depend on this matching the pager.
     */
    private static final String[] TITLES = {"Sleepy robot", "Lost umbrella", "Haunted toaster", "Moon picnic", "First day"};

    /**
     * The app's keys read here are lastReadComicID, onlyShowFavorites and seizureModeEnabled.
     */
    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static boolean shows(ImageView view, int drawable) {
        return shows(view.getDrawable(), drawable);
    }

    /**
     * Drawables from the same resource share a constant state, so comparing states tells which
     * resource is shown. A view without a drawable throws here.
     */
    private static boolean shows(Drawable shown, int drawable) {
        return shown.getConstantState().equals(RuntimeEnvironment.getApplication().getDrawable(drawable).getConstantState());
    }

    /**
     * Menu items exist only after the action bar has laid out its menu, so the decor view is
     * searched until a view with the id appears.
     */
    private static ActionMenuItemView menuItem(Activity activity, int id) throws InterruptedException {
        idleUntil(() -> find(activity.getWindow().getDecorView(), ActionMenuItemView.class, v -> v.getItemData().getItemId() == id) != null);
        return find(activity.getWindow().getDecorView(), ActionMenuItemView.class, v -> v.getItemData().getItemId() == id);
    }

    /**
     * Every test that starts here can rely on all four comic rows being present.
     */
    private static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list(activity, R.id.comicsList, 4);
        return activity;
    }

    /** Taps the card's comic and opens the viewer that the tap asks for. */
    private static ComicViewerActivity open(Activity from, View card) {
        card.performClick();
        Intent open = shadowOf(from).getNextStartedActivity();
        assertEquals(ComicViewerActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(ComicViewerActivity.class, open).setup().get();
    }

    /**
     * ViewPager also keeps neighbouring pages alive, so the shown fragment is picked by matching
     * its comic's title to the current index. Fragments without a view are skipped; it returns
     * null if none matches.
     */
    private static ComicViewerFragment page(ComicViewerActivity viewer) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        String title = TITLES[pager.getCurrentItem()];
        for (Fragment fragment : viewer.getSupportFragmentManager().getFragments())
            if (fragment instanceof ComicViewerFragment && fragment.getView() != null && ((ComicViewerFragment) fragment).getCurrentComic().title.equals(title))
                return (ComicViewerFragment) fragment;
        return null;
    }

    /**
     * Checks everything that follows the current page: pager index, action bar title, the share
     * intent and the saved last-read id. Worked example: index 1 expects the second title, a
     * colon, a space and a web address ending in 2.
     */
    private static void assertShows(ComicViewerActivity viewer, int index) {
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        assertEquals(index, pager.getCurrentItem());
        assertEquals(TITLES[index], viewer.getSupportActionBar().getTitle().toString());
        // The share intent is not reachable from the views, so it is read from the support
        // library's ActivityChooserModel kept under the default history file name.
        Intent share = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(chooserModelClass(), "get",
                ClassParameter.from(Context.class, viewer), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME)), "getIntent");
        assertEquals(TITLES[index] + ": http://comics.example/comics/" + (index + 1), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(TITLES[index], share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(TITLES[index], CyanideCache.comicCache.get(settings().getString("lastReadComicID", null)).title);
    }

    /** Where the share action provider keeps its intent. */
    private static Class<?> chooserModelClass() {
        // The class is loaded by name from the test's class loader.
        return ReflectionHelpers.loadClass(ViewerTest.class.getClassLoader(), "android.support.v7.widget.ActivityChooserModel");
    }

    private static void tap(ComicViewerActivity viewer, int button) {
        viewer.findViewById(button).performClick();
    }

    /** Sends the accelerometer readings above gravity, one event each. */
    private static void accelerate(SensorManager sensors, float... rises) {
        // The reading is the z value: standard gravity plus the rise, so a rise of zero is the
        // phone at rest.
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float rise : rises)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 0, SensorManager.GRAVITY_EARTH + rise}).build());
    }

    /** A shake, then the phone at rest long enough for the filter to settle. */
    private static void shake(SensorManager sensors) {
        accelerate(sensors, 5, 10, 15);
        // new float[40] is forty zeros, so forty readings at plain gravity follow the rising ones.
        accelerate(sensors, new float[40]);
    }

    /**
     * Opening from row 1 starts at index 1. next moves to lower, newer indexes and previous to
     * older ones; newest goes to 0 and beginning to 4. random can land on any page, so only the
     * state of whatever page it lands on is checked.
     */
    @Test
    public void theViewerOpensAtTheTappedComicAndPages() throws Exception {
        MainActivity main = start();
        ComicViewerActivity viewer = open(main, card((RecyclerView) main.findViewById(R.id.comicsList), 1));
        assertShows(viewer, 1);

        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
        assertShows(viewer, 2);
        tap(viewer, R.id.next_button);
        assertShows(viewer, 1);
        tap(viewer, R.id.previous_button);
        assertShows(viewer, 2);
        tap(viewer, R.id.newest_button);
        assertShows(viewer, 0);
        tap(viewer, R.id.beginning_button);
        assertShows(viewer, 4);
        tap(viewer, R.id.random_button);
        assertShows(viewer, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());

        // The page's view made anew, on the same fragment, shows the comic again.
        ComicViewerFragment shown = page(viewer);
        // Detach destroys the fragment's view and attach builds it again, so the image must be
        // bound anew from the comic the fragment kept.
        viewer.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        viewer.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        idleUntil(() -> ((ImageView) shown.getView().findViewById(R.id.comicImageView)).getDrawable() != null);
    }

    /**
     * At index 0, next and newest stay on 0. At the oldest, previous and beginning stay on 4.
     */
    @Test
    public void theButtonsStayPutAtBothEnds() throws Exception {
        MainActivity main = start();
        ComicViewerActivity viewer = open(main, card((RecyclerView) main.findViewById(R.id.comicsList), 0));
        tap(viewer, R.id.next_button);
        assertShows(viewer, 0);
        tap(viewer, R.id.newest_button);
        assertShows(viewer, 0);
        tap(viewer, R.id.beginning_button);
        tap(viewer, R.id.previous_button);
        assertShows(viewer, 4);
        tap(viewer, R.id.beginning_button);
        assertShows(viewer, 4);
    }

    /**
     * The card star marks the newest comic. In the viewer the second comic's star is tapped three
     * times, so it ends marked.
     */
    @Test
    public void favoritesAreMarkedFromCardAndViewerAndComeBackAfterARestart() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = list(controller.get(), R.id.comicsList, 4);
        ImageView star = (ImageView) card(list, 0).findViewById(R.id.favorite_button);
        assertTrue(shows(star, R.drawable.not_favorited_star));
        star.performClick();
        assertTrue(shows(star, R.drawable.favorited_star));

        ComicViewerActivity viewer = open(controller.get(), card(list, 1));
        ImageView viewerStar = (ImageView) page(viewer).getView().findViewById(R.id.favorite_button);
        assertTrue(shows(viewerStar, R.drawable.not_favorited_star));
        viewerStar.performClick();
        assertTrue(shows(viewerStar, R.drawable.favorited_star));
        viewerStar.performClick();
        assertTrue(shows(viewerStar, R.drawable.not_favorited_star));
        viewerStar.performClick();
        // After the activity is destroyed and memory is cleared, only the saved favorites can
        // bring both stars back on the new start.
        controller.pause().stop().destroy();

        emptyCache();
        list = list(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.comicsList, 4);
        assertTrue(shows((ImageView) card(list, 0).findViewById(R.id.favorite_button), R.drawable.favorited_star));
        assertTrue(shows((ImageView) card(list, 1).findViewById(R.id.favorite_button), R.drawable.favorited_star));
        assertEquals(2, CyanideCache.comicCache.getAllFavoritesSortedByDate().size());
    }

    /**
     * Marking row 1 and tapping the filter saves onlyShowFavorites, fills the menu icon and cuts
     * the list to that one favorite. A viewer opened from it pages over that comic alone; a second
     * tap clears the setting and restores the four rows.
     */
    @Test
    public void theStarInTheActionBarShowsOnlyFavorites() throws Exception {
        MainActivity main = start();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.comicsList);
        card(list, 1).findViewById(R.id.favorite_button).performClick();

        ActionMenuItemView filter = menuItem(main, R.id.action_favorites);
        filter.performClick();
        assertTrue(settings().getBoolean("onlyShowFavorites", false));
        assertTrue(shows(filter.getItemData().getIcon(), R.drawable.favorited_star));
        list = list(main, R.id.comicsList, 1);
        ComicViewerActivity viewer = open(main, card(list, 0));
        assertEquals("Lost umbrella", viewer.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());

        menuItem(main, R.id.action_favorites).performClick();
        assertFalse(settings().getBoolean("onlyShowFavorites", true));
        list(main, R.id.comicsList, 4);
    }

    /**
     * With no favorites the filtered list is empty.
     */
    @Test
    public void inFavoritesOnlyModeTheViewerShowsAFavoriteOrNothing() throws Exception {
        MainActivity main = start();
        open(main, card((RecyclerView) main.findViewById(R.id.comicsList), 0));
        menuItem(main, R.id.action_favorites).performClick();
        list(main, R.id.comicsList, 0);
        // Built without an intent, so no initial comic is given; with the filter on it has zero
        // pages, and tapping random must not fail.
        ComicViewerActivity empty = Robolectric.buildActivity(ComicViewerActivity.class).setup().get();
        assertEquals(0, ((ViewPager) empty.findViewById(R.id.pager)).getAdapter().getCount());
        tap(empty, R.id.random_button);

        // The filter is turned off, row 1 is marked and the filter is turned on again, leaving one
        // favorite.
        menuItem(main, R.id.action_favorites).performClick();
        card(list(main, R.id.comicsList, 4), 1).findViewById(R.id.favorite_button).performClick();
        menuItem(main, R.id.action_favorites).performClick();
        list(main, R.id.comicsList, 1);
        // The comic read last, "Sleepy robot", is no favorite: the viewer shows the one there is.
        menuItem(main, R.id.action_last_read).performClick();
        ComicViewerActivity viewer = Robolectric.buildActivity(ComicViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Lost umbrella", viewer.getSupportActionBar().getTitle().toString());
        assertEquals("Lost umbrella", CyanideCache.comicCache.get(settings().getString("lastReadComicID", null)).title);
    }

    /**
     * Before any comic is opened no last-read id is saved and the action starts nothing. Opening
     * row 1 saves its id, which then comes back as the intent's INITIAL_COMIC extra.
     */
    @Test
    public void lastReadOpensTheComicReadLast() throws Exception {
        MainActivity main = start();
        menuItem(main, R.id.action_last_read).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        open(main, card((RecyclerView) main.findViewById(R.id.comicsList), 1));
        menuItem(main, R.id.action_last_read).performClick();
        Intent last = shadowOf(main).getNextStartedActivity();
        assertEquals("tag:comics.example,2026-11-10T08:00:00Z", last.getStringExtra(ComicViewerActivity.INITIAL_COMIC));
    }

    /**
     * Row 3 toggles seizureModeEnabled and its check box. The bound cards then carry an animation
     * on their preview image, and so do the comic viewer, the short cards and the article text.
     */
    @Test
    public void seizureModeTogglesAndAnimatesCardsComicAndArticle() throws Exception {
        MainActivity main = start();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        select(main, 3);
        assertTrue(settings().getBoolean("seizureModeEnabled", false));
        idleUntil(() -> shows((ImageView) drawer.getChildAt(3).findViewById(R.id.leftDrawerItemCheckBoxImage), R.drawable.check_box_checked));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.comicsList);
        idleUntil(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.preview_image).getAnimation() != null);

        ComicViewerActivity viewer = open(main, card(list, 0));
        View page = page(viewer).getView();
        // The comic's animation is checked only once the page's progress bar has turned invisible.
        idleUntil(() -> page.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertNotNull(page.findViewById(R.id.comicImageView).getAnimation());

        View shortCard = card(list(select(main, 2), R.id.shortsList, 2), 0);
        ListsTest.loaded(shortCard);
        assertNotNull(shortCard.findViewById(R.id.preview_image).getAnimation());

        RecyclerView news = list(select(main, 0), R.id.newsList, 2);
        card(news, 0).performClick();
        NewsViewerActivity article = Robolectric.buildActivity(NewsViewerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertNotNull(article.findViewById(R.id.textView).getAnimation());

        // A second tap turns the mode off and unchecks the box.
        select(main, 3);
        assertFalse(settings().getBoolean("seizureModeEnabled", true));
        idleUntil(() -> shows((ImageView) drawer.getChildAt(3).findViewById(R.id.leftDrawerItemCheckBoxImage), R.drawable.check_box_unchecked));
    }

    /**
     * Robolectric's sensor manager has no accelerometer until one is added, so it is added before
     * start. A shake on the main screen starts the viewer at a cached comic and shows a toast.
     */
    @Test
    public void aShakeOpensARandomComicAndMovesTheViewerToARandomPage() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = start();
        shake(sensors);
        Intent random = shadowOf(main).getNextStartedActivity();
        assertNotNull(CyanideCache.comicCache.get(random.getStringExtra(ComicViewerActivity.INITIAL_COMIC)));
        assertEquals("Random comic!", ShadowToast.getTextOfLatestToast());

        ComicViewerActivity viewer = Robolectric.buildActivity(ComicViewerActivity.class, random).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
        int first = pager.getCurrentItem();
        // In the viewer a shake picks a random page, which can be the current one, so up to 30
        // shakes are tried until the page changes.
        for (int i = 0; i < 30 && pager.getCurrentItem() == first; i++)
            shake(sensors);
        assertShows(viewer, pager.getCurrentItem());
        assertTrue(pager.getCurrentItem() != first);
    }

    /**
     * Twenty readings at plain gravity start nothing. Five rising readings start one viewer only:
     * getNextStartedActivity consumes the intent, so the second call finds none.
     */
    @Test
    public void theShakeFilterFiresOncePerShakeAndNotOnGravity() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MainActivity main = start();
        accelerate(sensors, new float[20]);
        assertNull(shadowOf(main).getNextStartedActivity());

        accelerate(sensors, 5, 10, 15, 20, 25);
        assertNotNull(shadowOf(main).getNextStartedActivity());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
