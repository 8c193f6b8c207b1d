/*
 * Shows comics in a RecyclerView, either as single comic cards or as cards for a whole month.
 * Without a preloaded list, the adapter reads the cache, registers for new-comic callbacks and
 * starts a load. Each callback rebuilds the rows. refreshComicsList turns the date-sorted comics
 * into interfaceComics, a mix of CyanideComic rows and ArrayList month groups. getItemViewType
 * maps these to view types 0 and 1, and the ViewHolder tells them apart by whether its list field
 * is set. Tapping a month card opens a ComicsFragment preloaded with that month, where every row
 * is a single comic. Tapping a comic card opens ComicViewerActivity.
 */
package net.dalrino.cnh.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.dalrino.cnh.Activities.ComicViewerActivity;
import net.dalrino.cnh.Fragments.ComicsFragment;
import net.dalrino.cnh.MainActivity;
import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideComic;
import net.dalrino.cnh.R;

public class ComicsAdapter extends RecyclerView.Adapter<ComicsAdapter.ViewHolder> implements CyanideCache.CyanideComicListener {
    private Context context;
    private List<CyanideComic> comics;
    /**
     * Each element is either a CyanideComic, shown as one card, or an ArrayList of comics, shown
     * as one month card.
     */
    private List<Object> interfaceComics;

    /**
     * A non-null preloadedComics, such as a month group passed on by a month card, is used as-is
     * for both lists, so every row is a single comic and nothing is loaded or registered. A null
     * list triggers the cache read and the load.
     */
    public ComicsAdapter(Context context, ArrayList preloadedComics) {
        super();

        this.context = context;
        this.comics = preloadedComics;
        this.interfaceComics = preloadedComics;

        if(preloadedComics == null) {
            refreshComicsList();
            // The adapter registers before the load starts, so onNewComics receives whatever that
            // load delivers.
            CyanideCache.comicListeners.add(this);

            CyanideCache.loadNewComicsAndShorts(context);
        }
    }

    public void refreshComicsList() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean onlyShowFavorites = sharedPref.getBoolean("onlyShowFavorites", false);

        if(onlyShowFavorites) {
            comics = CyanideCache.comicCache.getAllFavoritesSortedByDate();
        } else {
            comics = CyanideCache.comicCache.getAllSortedByDate();
        }

        // Example with comics in months 5, 5, 4, 4, 3: the rows become comic, comic, [both month-4
        // comics], [the month-3 comic], four rows in all. An empty comics list gives no rows.
        List<Object> interfaceList = new ArrayList<Object>();
        if(comics.size() > 0) {
            Calendar cal = Calendar.getInstance();
            CyanideComic firstComic = comics.get(0);
            cal.setTime(firstComic.created);
            int currentMonth = cal.get(Calendar.MONTH);
            // currentList starts out as interfaceList itself, so comics in the first comic's month
            // are added as top-level single rows rather than as a group.
            List<Object> currentList = interfaceList;

            for(int i=0; i<comics.size(); i++) {
                CyanideComic comic = comics.get(i);

                cal.setTime(comic.created);
                int comicMonth = cal.get(Calendar.MONTH);

                // Only the MONTH field is compared, not the year. Any change of month from one
                // comic to the next starts a new group, and the group becomes a single row.
                if(comicMonth != currentMonth) {
                    currentMonth = comicMonth;

                    currentList = new ArrayList<Object>();
                    currentList.add(comic);
                    interfaceList.add(currentList);
                } else {
                    currentList.add(comic);
                }
            }
        }

        this.interfaceComics = interfaceList;
        // Needed because both the row count and the view types may have changed.
        notifyDataSetChanged();
    }

    @Override
    public void onNewComics(List<CyanideComic> comics) {
        // Ignores the list it is handed and rereads the cache, so the favorites filter still
        // applies.
        refreshComicsList();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate a new card view and create a holder for it!
        View v;

        // Type 1 comes from getItemViewType for month groups and gets the month card layout. Every
        // other type gets the single comic card.
        if(viewType == 1) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comics_month_recycler_view_card, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comics_recycler_view_card, parent, false);
        }

        // Set a custom text font
        ViewHolder vh = new ViewHolder(v, context);
        // The font is read from assets again each time a holder is created.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/CREABBRG.ttf");
        vh.titleTextView.setTypeface(myTypeface);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Use the provided view holder on the interfaceComics at position
        Object object = interfaceComics.get(position);

        // The class checks are exact, so only rows built as CyanideComic or ArrayList are bound.
        // They must agree with getItemViewType.
        if(object.getClass() == CyanideComic.class) {
            CyanideComic cyanideComic = (CyanideComic)object;
            holder.setComic(cyanideComic);
        } else if(object.getClass() == ArrayList.class) {
            ArrayList list = (ArrayList<CyanideComic>)object;
            holder.setList(list);
        }
    }

    @Override
    public int getItemViewType(int position) {
        Object object = interfaceComics.get(position);

        // Must agree with onCreateViewHolder, which inflates the month layout for type 1.
        if(object.getClass() == ArrayList.class) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // return list of Objects - either comics or lists of comics
        return interfaceComics.size();
    }

    // Provide a custom view holder class with references to UI elements
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView previewImageView;
        public TextView titleTextView;
        public ImageButton favoriteButton;
        private View card;
        private Context context;
        private CyanideComic comic;
        private ArrayList list;
        private Calendar dateCalendar;

        public ViewHolder(View card, Context context) {
            super(card);
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            dateCalendar = Calendar.getInstance(timeZone);

            this.card = card;
            this.context = context;

            this.previewImageView = (ImageView)card.findViewById(R.id.preview_image);
            this.titleTextView = (TextView)card.findViewById(R.id.title_text);
            this.favoriteButton = (ImageButton)card.findViewById(R.id.favorite_button);

            // Tapping the star switches favoritedAt between null and the current time, then
            // redraws the star and saves the favorites. If saving throws an IOException, the error
            // is only printed and the change stays in memory.
            this.favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(comic.favoritedAt == null) {
                        comic.favoritedAt = new Date();
                    } else {
                        comic.favoritedAt = null;
                    }

                    setStarState();

                    try {
                        CyanideCache.persistFavorites(context);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

            card.setOnClickListener(this);
        }

        /**
         * Only single comic cards have their star image updated. Month cards leave it untouched.
         */
        private void setStarState() {
            if(list == null) {
                if(comic.favoritedAt == null) {
                    this.favoriteButton.setImageResource(R.drawable.not_favorited_star);
                } else {
                    this.favoriteButton.setImageResource(R.drawable.favorited_star);
                }
            }
        }

        /**
         * Holders are created per view type, so a holder that gets a list only ever binds lists,
         * and list is never cleared. The list is set before setComic so that setComic skips the
         * preview and the day title. With an empty list the title keeps its previous text.
         */
        public void setList(ArrayList comicList) {
            this.list = comicList;

            if(list.size() > 0) {
                CyanideComic firstComic = (CyanideComic)list.get(0);
                // The month card's comic becomes its first comic, which is also the comic the
                // favorite button acts on.
                setComic(firstComic);

                dateCalendar.setTime(firstComic.created);
                // "MMMM y" gives the full month name and the year, and this text is later reused
                // as the month fragment's title.
                titleTextView.setText(new SimpleDateFormat("MMMM y").format(dateCalendar.getTime()));
            }
        }

        public void setComic(CyanideComic cyanideComic) {
            this.comic = cyanideComic;

            // If this is just a comic rather than a list, load the preview
            if(list == null) {
                dateCalendar.setTime(cyanideComic.created);
                // "MMMM d" gives the full month name and the day of the month.
                titleTextView.setText(new SimpleDateFormat("MMMM d").format(dateCalendar.getTime()));

                // Glide loads the image asynchronously as a bitmap into the preview.
                Glide.with(context)
                        .load(cyanideComic.comicImageUrl)
                        .asBitmap()
                        .into(previewImageView);
            }

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean seizureModeEnabled = sharedPref.getBoolean("seizureModeEnabled", false);

            // When the preference is on, single cards animate their preview image and month cards
            // animate their title.
            if (seizureModeEnabled) {
                Animation seizureAnimation = AnimationUtils.loadAnimation(context, R.anim.seizure);
                if(list == null) {
                    previewImageView.startAnimation(seizureAnimation);
                } else {
                    titleTextView.startAnimation(seizureAnimation);
                }
            }

            setStarState();
        }

        @Override
        public void onClick(View v) {
            // The cast requires the adapter's context to be a MainActivity. Any other context
            // throws ClassCastException here.
            if(list != null) {
                // This is a list of Comics
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.mDrawerToggle.setDrawerIndicatorEnabled(false);

                ComicsFragment monthFragment = new ComicsFragment();
                monthFragment.setTitle(titleTextView.getText().toString());
                // Passing the month group as the preloaded list makes the new fragment's adapter
                // show it as single comic rows.
                monthFragment.setPreloadedComics(list);
                mainActivity.selectFragment(monthFragment, true);
            } else {
                // This is a Comic
                Intent intent = new Intent(context, ComicViewerActivity.class);
                // Only the comic's id is sent, under INITIAL_COMIC.
                intent.putExtra(ComicViewerActivity.INITIAL_COMIC, comic.id);
                context.startActivity(intent);
            }
        }
    }
}
