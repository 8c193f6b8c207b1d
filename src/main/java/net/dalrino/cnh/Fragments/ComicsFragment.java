/*
 * Lists comics in a RecyclerView backed by a ComicsAdapter built from preloadedComics, and keeps
 * the scroll position across recreation. onSaveInstanceState records the first visible item and
 * its top pixel offset. onCreateView copies these into static fields, and a global layout listener
 * applies them after the list is laid out and then clears them. The host calls setTitle and
 * setPreloadedComics before the view is created, and it forwards favorites-filter and feed-loading
 * changes that refresh the adapter.
 */
package net.dalrino.cnh.Fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import net.dalrino.cnh.Adapters.ComicsAdapter;
import net.dalrino.cnh.R;

public class ComicsFragment extends CyanideFragment {

    private String title;
    /**
     * Passed unchanged to ComicsAdapter, and only when the adapter is first created.
     */
    private ArrayList preloadedComics;


    public void setTitle(String title) { this.title = title; }
    public void setPreloadedComics(ArrayList preload) { this.preloadedComics = preload; }
    /* MEMBERS */
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ComicsAdapter adapter;

    /* CONSTRUCTOR */
    public ComicsFragment() {
        super();
    }

    /**
     * Static, so the pending restore is shared by every instance. A position of NO_POSITION means
     * there is nothing to restore.
     */
    static private int scrollPosition = RecyclerView.NO_POSITION;
    /**
     * Pixel offset of the first visible item's top edge; it is cast to int when applied.
     */
    static private float scrollOffset = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_comics, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.comicsList);
        mRecyclerView.setHasFixedSize(true);


        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (savedInstanceState != null) {
            // If the keys are absent, the defaults NO_POSITION and 0 leave nothing to restore.
            // When savedInstanceState is null, the static values are left as they were.
            ComicsFragment.scrollPosition = savedInstanceState.getInt("LAST_SCROLL_POSITION", RecyclerView.NO_POSITION);
            ComicsFragment.scrollOffset = savedInstanceState.getFloat("LAST_SCROLL_OFFSET", 0);
        }

        // Restore the saved scroll position once the list has been laid out
        ViewTreeObserver vto = mRecyclerView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // This listener runs on every layout pass and removes itself only after it has
                // applied a valid position. For example, a saved position of 12 with offset -40
                // places item 12 so that its top sits 40px above the top of the list.
                if (scrollPosition >= 0) {
                    if (ComicsFragment.scrollPosition >= 0) {
                        mLayoutManager.scrollToPositionWithOffset(ComicsFragment.scrollPosition, (int)ComicsFragment.scrollOffset);
                        ComicsFragment.scrollPosition = RecyclerView.NO_POSITION;
                        ComicsFragment.scrollOffset = 0;
                    }
                    // The removal method was renamed in JELLY_BEAN, and the newer name does not
                    // exist on older releases.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mRecyclerView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                    }
                }
            }
        });

        // mAdapter is the inherited field. The typed adapter field is assigned only in this
        // statement, so the refresh methods below do nothing while it is null.
        if (mAdapter == null)
            mAdapter = adapter = new ComicsAdapter(getActivity(), this.preloadedComics);
        mRecyclerView.setAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // For an empty list, findFirstVisibleItemPosition gives NO_POSITION, no view is found, and
        // nothing is saved.
        int firstItem = mLayoutManager.findFirstVisibleItemPosition();
        View firstItemView = mLayoutManager.findViewByPosition(firstItem);

        if (firstItemView != null) {
            // The value is negative when the item is partly scrolled off the top.
            float topOffset = firstItemView.getTop();
            savedInstanceState.putInt("LAST_SCROLL_POSITION", firstItem);
            savedInstanceState.putFloat("LAST_SCROLL_OFFSET", topOffset);
        }
    }

    /* HOSTING ACTIVITY HELPERS */
    public String getTitle() {
        // Returns an empty string instead of null.
        return title != null ? title : "";
    }

    @Override
    public void onlyShowFavoritesStateChanged() {
        // The filter changes which comics are listed, so the list returns to the top.
        if (adapter != null) {
            adapter.refreshComicsList();
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onFeedLoadingStatusChanged(boolean loading, boolean error) {
        // Refreshes the list after the base class handles the status change.
        super.onFeedLoadingStatusChanged(loading, error);
        if (adapter != null)
            adapter.refreshComicsList();
    }
}
