/*
 * Shows the shorts feed in a RecyclerView backed by a ShortsAdapter that is created once per
 * fragment instance and exposed to CyanideFragment through mAdapter. When the feed loading status
 * changes, the list is refreshed only the first time across all instances, as gated by the static
 * reloadedShortsOnce flag.
 */
package net.dalrino.cnh.Fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dalrino.cnh.Adapters.ShortsAdapter;
import net.dalrino.cnh.R;

public class ShortsFragment extends CyanideFragment {

    /**
     * Static, so it is shared by all instances and lasts as long as the process. It is set before
     * the first refresh, so later status changes skip the refresh.
     */
    public static boolean reloadedShortsOnce = false;

    /* MEMBERS */
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private ShortsAdapter adapter;

    /* CONSTRUCTOR */

    public ShortsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_shorts, container, false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.shortsList);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        if (adapter == null)
            mAdapter = adapter = new ShortsAdapter(getActivity());

        // A fragment instance keeps its adapter and data when its view is rebuilt.
        mRecyclerView.setAdapter(mAdapter);

        return rootView;
    }

    /* HOSTING ACTIVITY HELPERS */

    @Override
    public void onFeedLoadingStatusChanged(boolean loading, boolean error) {
        // Lets the base class handle the status, then performs the one-time refresh.
        super.onFeedLoadingStatusChanged(loading, error);
        if (adapter != null && !reloadedShortsOnce) {
            ShortsFragment.reloadedShortsOnce = true;
            adapter.refreshShortsList();
        }
    }
}
