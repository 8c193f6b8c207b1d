package net.dalrino.cnh.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.R;

/**
 * Base of the list and article fragments. While created it hears of feed loading, and it tells
 * the user when a load ended with an error.
 */
public abstract class CyanideFragment extends Fragment implements ICyanideFragment, CyanideCache.CyanideFeedLoadingListener {

    /**
     * Set by the subclasses once they build their list adapter.
     */
    protected RecyclerView.Adapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CyanideCache.loadingListeners.add(this);
    }

    @Override
    public void onDestroy() {
        CyanideCache.loadingListeners.remove(this);
        super.onDestroy();
    }

    /**
     * The adapters read the setting on every bind, so binding the cards again applies it.
     */
    @Override
    public void seizureStateChanged() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onlyShowFavoritesStateChanged() { }

    @Override
    public void onFeedLoadingStatusChanged(boolean loading, boolean error) {
        if (!loading && error)
            Toast.makeText(getActivity(), R.string.feed_error, Toast.LENGTH_SHORT).show();
    }
}
