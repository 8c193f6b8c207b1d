/*
 * Shows one comic image with pinch and zoom gestures, a favorite star toggle and an optional
 * "seizure" animation. The comic comes from setCurrentComic before the view is built, or after
 * recreation from CyanideCache.comicCache, looked up by the id that onSaveInstanceState stored
 * under ComicViewerActivity.INITIAL_COMIC. Glide loads the image into a custom target whose ready
 * callback refreshes the gesture attacher, hides the progress bar and starts the animation.
 * Toggling the star flips the comic's favoritedAt date, redraws the star and saves the favorites
 * through CyanideCache.
 */
package net.dalrino.cnh.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.IOException;
import java.util.Date;

import net.dalrino.cnh.Activities.ComicViewerActivity;
import net.dalrino.cnh.Helpers.CyanidePhotoGestureAdapter;
import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideComic;
import net.dalrino.cnh.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ComicViewerFragment extends Fragment implements ICyanideFragment {

    /**
     * The attacher and the Glide target are fields so they outlive a rebuilt view; onCreateView
     * reuses them only while they still point at the current mImageView.
     */
    PhotoViewAttacher mAttacher;
    ImageView mImageView;
    ProgressBar progressBar;
    ImageButton favoriteButton;
    CyanideComic currentComic;
    GlideDrawableImageViewTarget drawableTarget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_comic_viewer, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        mImageView = (ImageView) rootView.findViewById(R.id.comicImageView);
        favoriteButton = (ImageButton) rootView.findViewById(R.id.favorite_button);

        // Restore the comic that was shown before the state was saved
        if (savedInstanceState != null) {
            // Only the id is saved, so the comic object is looked up again in the shared cache.
            String savedComicID = savedInstanceState.getString(ComicViewerActivity.INITIAL_COMIC);
            if (savedComicID != null)
                currentComic = CyanideCache.comicCache.get(savedComicID);
        }

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // favoritedAt doubles as the flag: null means not favorited, and a Date records
                // when the star was set.
                if (currentComic.favoritedAt == null)
                    currentComic.favoritedAt = new Date();
                else
                    currentComic.favoritedAt = null;
                setStarState();

                try {
                    // If saving fails, the stack trace is printed and the in-memory toggle stays
                    // as it is.
                    CyanideCache.persistFavorites(getActivity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        setStarState();

        // An attacher is bound to one ImageView, so a re-inflated view needs a new one.
        if (mAttacher == null || drawableTarget.getView() != mImageView)
            mAttacher = new CyanidePhotoGestureAdapter(mImageView);

        // The target wraps a specific ImageView; it is rebuilt when the view changed so Glide
        // draws into the view that is on screen.
        if (drawableTarget == null || drawableTarget.getView() != mImageView) {
            drawableTarget = new GlideDrawableImageViewTarget(mImageView) {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                    super.onResourceReady(resource, animation);
                    // update() makes the attacher re-read the size of the newly set drawable
                    // before the scale type is applied.
                    mAttacher.update();
                    mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    progressBar.setVisibility(View.INVISIBLE);
                    // Started once the image shows: Glide's fade-in would replace it before.
                    setSeizureState();
                }
            };
        }

        // The bar stays visible until onResourceReady hides it. currentComic must be non-null by
        // this point.
        progressBar.setVisibility(View.VISIBLE);
        Glide.with(getActivity()).load(currentComic.comicImageUrl).into(drawableTarget);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending load for the target and releases its resource.
        Glide.clear(drawableTarget);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores only the comic id; onCreateView turns it back into the cached comic.
        savedInstanceState.putString(ComicViewerActivity.INITIAL_COMIC, getCurrentComic().id);
    }

    /**
     * Chooses the star drawable from favoritedAt.
     */
    private void setStarState() {
        if (currentComic.favoritedAt == null)
            favoriteButton.setImageResource(R.drawable.not_favorited_star);
        else
            favoriteButton.setImageResource(R.drawable.favorited_star);
    }

    /**
     * Reads the "seizureModeEnabled" preference, which defaults to false. When it is off, nothing
     * is done, so an animation that is already running is not stopped here.
     */
    private void setSeizureState() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean seizureModeEnabled = settings.getBoolean("seizureModeEnabled", false);
        if (seizureModeEnabled) {
            Animation seizureAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.seizure);
            mImageView.startAnimation(seizureAnimation);
        }
    }

    public CyanideComic getCurrentComic() {
        return currentComic;
    }

    public void setCurrentComic(CyanideComic comic)
    {
        currentComic = comic;
    }



    /**
     * Called by the host when the seizure preference changes.
     */
    @Override
    public void seizureStateChanged() {
        this.setSeizureState();
    }

    /**
     * Nothing to do: this fragment shows one comic regardless of the favorites filter.
     */
    @Override
    public void onlyShowFavoritesStateChanged() { }


}
