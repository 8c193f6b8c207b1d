/*
 * Shows the news feed in a RecyclerView backed by a NewsAdapter that is created once per fragment
 * instance and exposed to CyanideFragment through mAdapter. When the feed loading status changes,
 * the list is refreshed only the first time across all instances, as gated by the static
 * reloadedNewsOnce flag.
 */
package net.dalrino.cnh.Fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dalrino.cnh.Adapters.NewsAdapter;
import net.dalrino.cnh.R;

public class NewsFragment extends CyanideFragment {

    /**
     * Static, so it is shared by all instances and survives fragment recreation while the process
     * lives. It is set before the first refresh, so later status changes skip the refresh.
     */
    public static boolean reloadedNewsOnce = false;

    /* MEMBERS */
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private NewsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_news, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.newsList);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        if (adapter == null)
            mAdapter = adapter = new NewsAdapter(getActivity());

        // A fragment instance keeps the same adapter and its data when its view is rebuilt.
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    /* HOSTING ACTIVITY HELPERS */

    @Override
    public void onFeedLoadingStatusChanged(boolean loading, boolean error) {
        // Lets the base class handle the status first, then performs the one-time refresh.
        super.onFeedLoadingStatusChanged(loading, error);
        if (adapter != null && !reloadedNewsOnce) {
            NewsFragment.reloadedNewsOnce = true;
            adapter.refreshNewsList();
        }
    }
}
