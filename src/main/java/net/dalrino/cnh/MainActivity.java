/*
 * Hosts the main screen: a navigation drawer whose entries swap News, Comics and Shorts fragments
 * into content_frame, plus a seizure mode toggle kept in shared preferences. The drawer's order
 * comes from a LinkedHashMap, so one drawer position indexes both its labels and its fragments.
 * Detail fragments pushed through selectFragment with addToStack go on the back stack under a
 * name, and currentActionBarTitle reads that name back as the title. On the Comics list the menu
 * offers a favorites filter and a jump to the last-read comic, and a shake opens the viewer at a
 * random comic.
 */
package net.dalrino.cnh;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.LinkedHashMap;

import net.dalrino.cnh.Activities.ComicViewerActivity;
import net.dalrino.cnh.Activities.ShakeActionBarActivity;
import net.dalrino.cnh.Adapters.DrawerItemsAdapter;
import net.dalrino.cnh.Fragments.ComicsFragment;
import net.dalrino.cnh.Fragments.ICyanideFragment;
import net.dalrino.cnh.Fragments.NewsFragment;
import net.dalrino.cnh.Fragments.ShortsFragment;
import net.dalrino.cnh.Helpers.CustomTypefaceSpan;
import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideComic;

public class MainActivity extends ShakeActionBarActivity implements FragmentManager.OnBackStackChangedListener {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    public ActionBarDrawerToggle mDrawerToggle;

    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Drawer label to fragment, in insertion order; a null fragment marks an entry that acts as a
     * toggle instead of a screen.
     */
    private LinkedHashMap<String, Fragment> drawerItems;
    /**
     * Drawer index of the last real screen shown, saved under SAVED_POSITION so recreation
     * reselects it.
     */
    private int mPosition;

    public static final String SAVED_POSITION = "net.dalrino.cnh.SAVED_POSITION";

    /**
     * The top-level fragment set by selectFragment without addToStack; pushed fragments do not
     * replace it, so menu and seizure notifications go to the list screen.
     */
    ICyanideFragment currentFragment;

    /**
     * Kept from onCreateOptionsMenu so onOptionsItemSelected can compare a clicked item with this
     * menu's items.
     */
    private Menu _menu = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // What earlier runs cached shows before the network answers; the whole archive is loaded
        // once.
        CyanideCache.loadFromDisk(this);
        CyanideCache.loadAllComicsAndShortsIfNeeded(this);

        drawerItems = new LinkedHashMap<String, Fragment>();
        drawerItems.put(getString(R.string.news_item), new NewsFragment());
        drawerItems.put(getString(R.string.comics_item), new ComicsFragment());
        drawerItems.put(getString(R.string.shorts_item), new ShortsFragment());
        // Seizure mode has no fragment; selectItem flips its preference instead of switching
        // screens.
        drawerItems.put(getString(R.string.seizure_mode), null);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerList = (ListView) findViewById(R.id.left_drawer);


        // The labels array follows the map's insertion order, so list row n matches the nth
        // fragment in selectItem.
        mDrawerList.setAdapter(new DrawerItemsAdapter(this, R.layout.left_drawer_item, drawerItems.keySet().toArray(new String[drawerItems.keySet().size()])));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Both drawer callbacks reset the title (app name while open, the current screen's title
        // once closed) and rebuild the menu so onPrepareOptionsMenu runs again.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.drawer_toggler, R.string.abc_action_bar_up_description, R.string.abc_action_bar_home_description) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                setActionBarTitle(currentActionBarTitle());

                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                setActionBarTitle(currentActionBarTitle());

                invalidateOptionsMenu();

            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Reselecting the saved position brings back the screen shown before recreation; on a
        // fresh start index 1, the Comics entry, is shown.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_POSITION)) {
            int position = savedInstanceState.getInt(SAVED_POSITION);
            selectItem(position);
        } else {
            selectItem(1);
            setActionBarTitle(currentActionBarTitle());
        }
        invalidateOptionsMenu();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor editor = settings.edit();
        // Each creation of this activity turns the favorites filter off, so the Comics list starts
        // unfiltered.
        editor.putBoolean("onlyShowFavorites", false);
        editor.commit();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Matches the drawer indicator to the drawer's open state once the view state has been
        // restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public void onBackStackChanged() {
        // Pushing or popping a detail screen changes which title applies and whether the Comics
        // menu items show.
        setActionBarTitle(currentActionBarTitle());
        invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceBundle) {
        super.onSaveInstanceState(savedInstanceBundle);

        savedInstanceBundle.putInt(SAVED_POSITION, mPosition);
    }

    /**
     * The name of the top back stack entry wins when it has one; otherwise the app name shows
     * while the drawer is open, else the label of the selected entry. Example: with nothing pushed
     * and the drawer closed after choosing Comics, mTitle holds the Comics label.
     */
    private String currentActionBarTitle() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry topBackStackEntry = getSupportFragmentManager().getBackStackEntryAt(count - 1);

            if (topBackStackEntry.getName() != null) {
                return topBackStackEntry.getName();
            }

        }
        return mDrawerLayout.isDrawerOpen(mDrawerList) ? getString(R.string.app_name) : mTitle.toString();
    }

    private void setActionBarTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/CREABBRG.ttf");
        s.setSpan(new CustomTypefaceSpan(myTypeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(s);
    }

    /**
     * position indexes both the key array and the value array, which line up because both come
     * from the same LinkedHashMap.
     */
    private void selectItem(final int position) {
        String[] keys = drawerItems.keySet().toArray(new String[drawerItems.keySet().size()]);
        String selectedItem = keys[position];

        // Special case
        if (selectedItem.equals(getString(R.string.seizure_mode))) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            boolean seizureModeEnabled = settings.getBoolean("seizureModeEnabled", false);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("seizureModeEnabled", !seizureModeEnabled);
            editor.commit();
            // Rebinds the rows, so the check box shows the new setting.
            ((DrawerItemsAdapter) mDrawerList.getAdapter()).notifyDataSetChanged();

            // runOnUiThread runs the Runnable at once when called on the UI thread, as from a
            // drawer click.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentFragment.seizureStateChanged();
                }
            });
        }

        Fragment[] values = drawerItems.values().toArray(new Fragment[drawerItems.values().size()]);
        Fragment selectedFragment = values[position];

        // Don't do anything on null fragments (this is one possibility for the "Special case" options)
        if (selectedFragment != null) {
            // Only real screens update mPosition and mTitle, so toggling seizure mode keeps the
            // current screen and its title.
            mPosition = position;
            mTitle = selectedItem;
            setActionBarTitle(currentActionBarTitle());
            invalidateOptionsMenu();

            selectFragment(selectedFragment, false);
        }

        // The drawer closes after every choice, the seizure toggle included.
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * With addToStack the fragment is added over the current one with slide animations and a back
     * stack entry, so Back removes it; otherwise it replaces the content and becomes
     * currentFragment. A ComicsFragment's getTitle becomes the entry's name, which
     * currentActionBarTitle shows; other fragments get an unnamed entry.
     */
    public void selectFragment(Fragment fragment, Boolean addToStack) {
        if (fragment != null) {
            String selectedItem = null;

            if (fragment instanceof ComicsFragment) {
                selectedItem = ((ComicsFragment)fragment).getTitle();
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (addToStack) {
                if (fragment instanceof ICyanideFragment) {
                    ((ICyanideFragment) fragment).seizureStateChanged();
                }

                // Enter and exit animations for the push, then the reverse pair used when Back
                // pops it.
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                ft.add(R.id.content_frame, fragment);
                ft.addToBackStack(selectedItem);

                ft.commit();
            } else {
                if (fragment instanceof ICyanideFragment) {
                    currentFragment = (ICyanideFragment) fragment;
                    // seizureStateChanged is called on each fragment as it is shown, as it is
                    // after every toggle.
                    currentFragment.seizureStateChanged();
                }

                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
            // The top pushed screen, if any, is popped at once before the new selection is
            // applied.
            getSupportFragmentManager().popBackStackImmediate();
            selectItem(position);
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both items start hidden and show only on the Comics list with nothing pushed on the back
        // stack; the star icon follows the onlyShowFavorites setting.
        MenuItem readItem = menu.findItem(R.id.action_last_read);
        readItem.setVisible(false);

        MenuItem favoritesItem = menu.findItem(R.id.action_favorites);
        favoritesItem.setVisible(false);

        if (currentFragment instanceof ComicsFragment && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            readItem.setVisible(true);
            favoritesItem.setVisible(true);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean onlyShowFavorites = settings.getBoolean("onlyShowFavorites", false);

            if (onlyShowFavorites) {
                favoritesItem.setIcon(R.drawable.favorited_star);
            } else {
                favoritesItem.setIcon(R.drawable.not_favorited_star);
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        _menu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;

        // Items the drawer toggle does not consume are matched here.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            if (item == _menu.findItem(R.id.action_favorites)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                boolean onlyShowFavorites = settings.getBoolean("onlyShowFavorites", false);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("onlyShowFavorites", !onlyShowFavorites);
                editor.commit();

                // The icon is picked from the old value, so it shows the new state: false before
                // the click means favorites only now.
                if (!onlyShowFavorites) {
                    item.setIcon(R.drawable.favorited_star);
                } else {
                    item.setIcon(R.drawable.not_favorited_star);
                }

                // The list fragment is notified after the preference is committed, so it reads the
                // new value.
                currentFragment.onlyShowFavoritesStateChanged();
            }


            if (item == _menu.findItem(R.id.action_last_read)) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String lastReadID = settings.getString("lastReadComicID", null);

                // Opens the viewer only when a last-read id was saved and the cache still holds
                // that comic.
                if (lastReadID != null) {
                    Intent intent = new Intent(MainActivity.this, ComicViewerActivity.class);
                    CyanideComic initialComic = CyanideCache.comicCache.get(lastReadID);
                    if (initialComic != null) {
                        intent.putExtra(ComicViewerActivity.INITIAL_COMIC, initialComic.id);
                        startActivity(intent);
                    }
                }



            } else if (item.getItemId() == android.R.id.home) {
                // Home that the toggle did not take acts as Back and returns true without reaching
                // the superclass.
                onBackPressed();
                return handled;
            }

            // Favorites and last-read clicks also reach the superclass, whose result is returned.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * On a shake, opens the viewer at the comic returned by getRandom(null), if the cache holds one.
     */
    public void shakeDetected() {
        CyanideComic randomComic = CyanideCache.comicCache.getRandom(null);
        if (randomComic == null)
            return;
        // ComicViewerActivity looks this id up in the cache to choose its starting page.
        Intent intent = new Intent(getApplicationContext(), ComicViewerActivity.class);
        intent.putExtra(ComicViewerActivity.INITIAL_COMIC, randomComic.id);
        startActivity(intent);

        Toast.makeText(getApplicationContext(), "Random comic!", Toast.LENGTH_SHORT).show();
    }
}
