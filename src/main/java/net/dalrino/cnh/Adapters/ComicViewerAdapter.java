/*
 * Pages through the cached comics in date order, one ComicViewerFragment per comic. The list comes
 * from CyanideCache.comicCache and is filtered by the "onlyShowFavorites" preference. Only
 * setContext fills it. setContext must therefore run before the pager asks for a count or a page,
 * because comics is null until then.
 */
package net.dalrino.cnh.Adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import net.dalrino.cnh.Fragments.ComicViewerFragment;
import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideComic;

public class ComicViewerAdapter extends FragmentStatePagerAdapter implements CyanideCache.CyanideComicListener {
    private List<CyanideComic> comics;
    public Context context;

    public ComicViewerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setContext(Context context) {
        this.context = context;

        // The preference lookup in refreshComicsList needs a Context, so the list can only be
        // built once context is set.
        refreshComicsList();
    }

    /**
     * Returns -1 for a null comic. Otherwise List.indexOf finds the position, which depends on how
     * CyanideComic defines equals.
     */
    public int indexOfComic(CyanideComic comic) {
        if(comic == null)
            return -1;

        return comics.indexOf(comic);
    }

    /**
     * Indexes outside the list give null.
     */
    public CyanideComic getComic(int i) {
        if(i < 0 || i >= comics.size())
            return null;

        return comics.get(i);
    }

    @Override
    public Fragment getItem(int i) {
        ComicViewerFragment fragment = new ComicViewerFragment();
        // getComic returns null for an index outside the list, so the fragment would then get a
        // null comic.
        fragment.setCurrentComic(getComic(i));

        return fragment;
    }

    @Override
    public int getCount() {
        return comics.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public void onNewComics(List<CyanideComic> comics) {

    }

    /**
     * Only replaces the list. It does not call notifyDataSetChanged, so the pager sees the new
     * list only after the caller notifies it.
     */
    public void refreshComicsList() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean onlyShowFavorites = sharedPref.getBoolean("onlyShowFavorites", false);

        if(onlyShowFavorites) {
            comics = CyanideCache.comicCache.getAllFavoritesSortedByDate();
        } else {
            comics = CyanideCache.comicCache.getAllSortedByDate();
        }
    }
}
