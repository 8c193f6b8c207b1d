/*
 * Lists news articles from CyanideCache.newsCache in date order. On construction the adapter
 * registers as a news listener and starts CyanideCache.loadNews. Each callback rereads the cache
 * and redraws the list. Each card shows the title and a plain-text excerpt of up to seven lines.
 * Tapping a card opens NewsViewerActivity with the article's id.
 */
package net.dalrino.cnh.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.List;

import net.dalrino.cnh.Activities.NewsViewerActivity;
import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideNewsArticle;
import net.dalrino.cnh.R;
import net.dalrino.cnh.Views.CyanideTruncatingTextView;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> implements CyanideCache.CyanideNewsArticleListener {
    private Context context;
    private List<CyanideNewsArticle> articles;

    public NewsAdapter(Context context) {
        super();

        this.context = context;
        // The cached articles are shown at once, before the load finishes.
        this.articles = CyanideCache.newsCache.getAllSortedByDate();

        // The adapter registers before the load starts, so it receives the load's callback.
        CyanideCache.newsListeners.add(this);
        CyanideCache.loadNews(context);
    }

    public void refreshNewsList() {
        this.articles = CyanideCache.newsCache.getAllSortedByDate();
        notifyDataSetChanged();
    }

    @Override
    public void onNewNewsArticles(List<CyanideNewsArticle> newsArticles) {
        // The passed articles are ignored. The whole list is reread from the cache.
        refreshNewsList();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate a new card view and create a holder for it!
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.news_recycler_view_card, parent, false);

        // Set a custom text font
        ViewHolder vh = new ViewHolder(v, context);
        // One typeface is shared by the title and the excerpt.
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/CREABBRG.ttf");
        vh.titleTextView.setTypeface(myTypeface);
        vh.articleTextView.setTypeface(myTypeface);

        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Use the provided view holder on the article at position
        CyanideNewsArticle article = articles.get(position);
        holder.setArticle(article);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    // Provide a custom view holder class with references to UI elements
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleTextView;
        public CyanideTruncatingTextView articleTextView;
        private View card;
        private Context context;
        private CyanideNewsArticle article;

        public ViewHolder(View card, Context context) {
            super(card);

            this.card = card;
            this.context = context;

            this.titleTextView = (TextView)card.findViewById(R.id.title_text);
            this.articleTextView = (CyanideTruncatingTextView)card.findViewById(R.id.article_text);
            // Limits the excerpt to seven lines.
            this.articleTextView.setMaxLines(7);

            card.setOnClickListener(this);
        }

        public void setArticle(CyanideNewsArticle article) {
            this.article = article;

            titleTextView.setText(article.title);

            // Replace <div><br></div> with newline
            String content = article.content.replaceAll("(?i)<div><br></div>", "\n");

            // Remove HTML and get rid of newlines at the beginning of the article
            String noHTMLContent = Html.fromHtml(content).toString().replace('\uFFFC',' ').trim().replaceAll("^[\\s\n\r]+","");

            // Example: content "<div><br></div>Hello" becomes "\nHello", and fromHtml plus the
            // trimming leaves "Hello". U+FFFC is the object replacement character that
            // Html.fromHtml leaves where an image was, so it is turned into a space.
            articleTextView.setText(noHTMLContent);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean seizureModeEnabled = sharedPref.getBoolean("seizureModeEnabled", false);

            // The animation runs on the excerpt only, not on the title.
            if(seizureModeEnabled) {
                Animation seizureAnimation = AnimationUtils.loadAnimation(context, R.anim.seizure);
                articleTextView.startAnimation(seizureAnimation);
            }
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, NewsViewerActivity.class);
            // Only the article id is passed, under NEWS_ITEM.
            intent.putExtra(NewsViewerActivity.NEWS_ITEM, article.id);
            context.startActivity(intent);
        }
    }
}
