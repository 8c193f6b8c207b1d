/*
 * Shows one news article inside a NewsViewerFragment and closes when the action bar's home button
 * is pressed. The article is looked up in CyanideCache.newsCache by the id passed as the NEWS_ITEM
 * extra. The fragment then receives that id, not the article, in its arguments under the same
 * NEWS_ITEM key.
 */
package net.dalrino.cnh.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import net.dalrino.cnh.Fragments.NewsViewerFragment;
import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideNewsArticle;
import net.dalrino.cnh.R;

public class NewsViewerActivity extends ActionBarActivity {
    public static final String NEWS_ITEM = "net.dalrino.cnh.NEWS_ITEM";

    private NewsViewerFragment newsFragment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_viewer);

        Intent intent = getIntent();

        final CyanideNewsArticle newsItem = CyanideCache.newsCache.get(intent.getStringExtra(NEWS_ITEM));

        getSupportActionBar().setHomeButtonEnabled(true);

        // On recreation the fragment manager restores the fragment added earlier, so adding it
        // only on a fresh start keeps a single copy in the container; newsFragment stays unset in
        // that case.
        if (savedInstanceState == null) {
            newsFragment = new NewsViewerFragment();

            Bundle bundle = new Bundle();
            bundle.putString(NEWS_ITEM, newsItem.id);
            newsFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, newsFragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean handled;

        switch (id) {
            // Home closes this activity and returns to the one below it, without navigating to a
            // declared parent.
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
}
