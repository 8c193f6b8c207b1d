package net.dalrino.cnh.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import java.util.Random;

import net.dalrino.cnh.Adapters.ComicViewerAdapter;
import net.dalrino.cnh.Helpers.CustomTypefaceSpan;
import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideComic;
import net.dalrino.cnh.R;
import net.dalrino.cnh.Views.CyanideViewPager;

/**
 * Pages through the adapter's comics. Every comic shown becomes the share content, the title and
 * the stored last-read ID. A shake jumps to a random page.
 */
public class ComicViewerActivity extends ShakeActionBarActivity {
    public static final String INITIAL_COMIC = "net.dalrino.cnh.INITIAL_COMIC";

    ComicViewerAdapter comicViewerAdapter;
    ImageButton previousButton;
    ImageButton nextButton;
    ImageButton beginningButton;
    ImageButton randomButton;
    ImageButton latestButton;

    CyanideViewPager mViewPager;

    private ShareActionProvider shareActionProvider;
    /**
     * Holds a share intent built before the menu exists. onCreateOptionsMenu applies it.
     */
    private Intent pendingShareIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comic_viewer);

        getSupportActionBar().setHomeButtonEnabled(true);

        comicViewerAdapter = new ComicViewerAdapter(getSupportFragmentManager());
        comicViewerAdapter.setContext(this);

        mViewPager = (CyanideViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(comicViewerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                CyanideComic comic = comicViewerAdapter.getComic(position);
                // This method will be invoked when a new page becomes selected.

                updateWithComic(comic);

            }
        });

        // With an INITIAL_COMIC id, the pager jumps without animation to that comic's index, or to
        // index 0 when the list does not hold it. Without one, index 0 is shown. updateWithComic is
        // called directly with the page shown, so the starting page is set up whether or not the
        // page listener fires.
        String comicID = getIntent().getStringExtra(INITIAL_COMIC);
        if (comicID != null) {
            CyanideComic comic = CyanideCache.comicCache.get(comicID);

            int index = comicViewerAdapter.indexOfComic(comic);

            mViewPager.setCurrentItem(index, false);

            updateWithComic(comicViewerAdapter.getComic(mViewPager.getCurrentItem()));
        } else {
            CyanideComic comic = comicViewerAdapter.getComic(0);
            updateWithComic(comic);
        }

        beginningButton = (ImageButton)findViewById(R.id.beginning_button);
        previousButton = (ImageButton)findViewById(R.id.previous_button);
        randomButton = (ImageButton)findViewById(R.id.random_button);
        nextButton = (ImageButton)findViewById(R.id.next_button);
        latestButton = (ImageButton)findViewById(R.id.newest_button);

    }

    /**
     * A null comic is ignored. The stored lastReadComicID is the key MainActivity reads for its
     * last-read action, and it is committed on every page change.
     */
    public void updateWithComic(CyanideComic comic) {
        if (comic != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    String.format(getString(R.string.shareComic), comic.title, comic.webUrl));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                    String.format(getString(R.string.shareComicSubject), comic.title));
            shareIntent.setType("text/plain");
            // Before the menu is created the provider is null, so the intent is parked in
            // pendingShareIntent.
            setShareIntent(shareIntent);

            setActionBarTitle(comic.title);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lastReadComicID", comic.id);
            editor.commit();
        }
    }

    public void setActionBarTitle(CharSequence title) {
        SpannableString s = new SpannableString(title);

        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/CREABBRG.ttf");
        s.setSpan(new CustomTypefaceSpan(myTypeface), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        getSupportActionBar().setTitle(s);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_comic_viewer, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);

        // Fetch and store ShareActionProvider
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        // onCreate has usually set the first comic before the menu exists, so the parked intent is
        // applied here and then cleared.
        if (pendingShareIntent != null) {
            setShareIntent(pendingShareIntent);
            pendingShareIntent = null;
        }

        return true;
    }

    // Call to update the share intent
    public void setShareIntent(Intent shareIntent) {
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(shareIntent);
        } else {
            pendingShareIntent = shareIntent;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean handled;

        switch (id) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                handled = true;
                break;
            default:
                handled =  super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // The pages run newest first: index 0 is the newest comic, getCount() - 1 the oldest.
    public void beginningButtonPressed(View view) {
        mViewPager.setCurrentItem(comicViewerAdapter.getCount() - 1,true);
    }

    public void previousButtonPressed(View view) {
        int previousIndex = mViewPager.getCurrentItem() + 1;
        // Stays on the oldest page instead of passing getCount() - 1.
        if (previousIndex < comicViewerAdapter.getCount()) {
            mViewPager.setCurrentItem(previousIndex, true);
        }
    }

    public void randomButtonPressed(View view) {
        Random rand = new Random();

        int comicCount = comicViewerAdapter.getCount();
        // nextInt(n) returns 0..n-1. An empty adapter has no page to go to.
        if (comicCount == 0)
            return;
        int randomIndex = rand.nextInt(comicCount);
        mViewPager.setCurrentItem(randomIndex, true);
    }

    public void nextButtonPressed(View view) {
        int nextIndex = mViewPager.getCurrentItem() - 1;
        // Stays on the newest page instead of moving to index -1.
        if (nextIndex >= 0) {
            mViewPager.setCurrentItem(nextIndex, true);
        }
    }

    public void newestButtonPressed(View view) {
        mViewPager.setCurrentItem(0, true);
    }

    @Override
    public void shakeDetected() {
        // The View argument is not used, so null is passed.
        this.randomButtonPressed(null);
    }
}
