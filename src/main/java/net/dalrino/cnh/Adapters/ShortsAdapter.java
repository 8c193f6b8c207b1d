/*
 * Lists video shorts from CyanideCache.shortCache with a thumbnail and a title. On construction
 * the adapter registers as a short listener and starts loadNewComicsAndShorts, the same loader
 * ComicsAdapter calls. Both onNewShorts and refreshShortsList reread the cache and redraw. Tapping
 * a card opens the short's web URL with ACTION_VIEW.
 */
package net.dalrino.cnh.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideShort;
import net.dalrino.cnh.R;

public class ShortsAdapter extends RecyclerView.Adapter<ShortsAdapter.ViewHolder> implements CyanideCache.CyanideShortListener {
    private Context context;
    private List<CyanideShort> shorts;

    public ShortsAdapter(Context context) {
        super();

        this.context = context;
        // The cached shorts are shown at once, before the load finishes.
        this.shorts = CyanideCache.shortCache.getAllSortedByDate();

        // The adapter registers before the load starts, so it receives the load's callback.
        CyanideCache.shortListeners.add(this);
        CyanideCache.loadNewComicsAndShorts(context);
    }

    @Override
    public void onNewShorts(List<CyanideShort> newShorts) {
        // The passed list is ignored. The whole sorted list is reread from the cache.
        this.shorts = CyanideCache.shortCache.getAllSortedByDate();
        notifyDataSetChanged();
    }

    /**
     * Does the same as onNewShorts, for callers outside the cache callback.
     */
    public void refreshShortsList() {
        shorts = CyanideCache.shortCache.getAllSortedByDate();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate a new card view and create a holder for it!
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shorts_recycler_view_card, parent, false);

        // Set a custom text font
        ViewHolder vh = new ViewHolder(v, context);
        // The font is read from assets again each time a holder is created.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/CREABBRG.ttf");
        vh.titleTextView.setTypeface(myTypeface);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Use the provided view holder on the short at position
        CyanideShort cyanideShort = shorts.get(position);
        holder.setShort(cyanideShort);
    }

    @Override
    public int getItemCount() {
        return shorts.size();
    }

    // Provide a custom view holder class with references to UI elements
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView previewImageView;
        public TextView titleTextView;
        private View card;
        private Context context;
        private CyanideShort cyanideShort;

        public ViewHolder(View card, Context context) {
            super(card);

            this.card = card;
            this.context = context;

            this.previewImageView = (ImageView)card.findViewById(R.id.preview_image);
            this.titleTextView = (TextView)card.findViewById(R.id.title_text);

            card.setOnClickListener(this);
        }

        public void setShort(CyanideShort cyanideShort) {
            this.cyanideShort = cyanideShort;

            // The short's reference is kept so that a tap opens the short most recently bound to
            // this holder.
            titleTextView.setText(cyanideShort.title);

            Glide.with(context)
                    .load(cyanideShort.thumbnailUrl)
                    // Glide's fade-in would replace the seizure animation.
                    .dontAnimate()
                    .into(previewImageView);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean seizureModeEnabled = sharedPref.getBoolean("seizureModeEnabled", false);

            // When the preference is on, only the thumbnail is animated, which is why Glide's own
            // animation is turned off above.
            if(seizureModeEnabled) {
                Animation seizureAnimation = AnimationUtils.loadAnimation(context, R.anim.seizure);
                previewImageView.startAnimation(seizureAnimation);
            }
        }

        @Override
        public void onClick(View v) {
            // ACTION_VIEW lets any installed app that handles the URL open it. If no app can,
            // startActivity throws ActivityNotFoundException.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(cyanideShort.webUrl));
            context.startActivity(i);
        }
    }
}
