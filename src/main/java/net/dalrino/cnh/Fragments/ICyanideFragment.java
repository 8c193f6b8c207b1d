/*
 * Callbacks a host sends when the seizure or favorites-only setting changes.
 */
package net.dalrino.cnh.Fragments;

public interface ICyanideFragment {
    public void seizureStateChanged();
    public void onlyShowFavoritesStateChanged();
}
