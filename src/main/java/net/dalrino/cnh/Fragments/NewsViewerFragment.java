/*
 * Renders a news article as styled HTML in a TextView with a custom font and clickable links, then
 * swaps each embedded image placeholder for a downloaded bitmap. onCreateView looks up the article
 * in CyanideCache.newsCache by the fragment's argument key. setNewsArticle sets the action bar
 * title, builds a SpannableStringBuilder from the title and content, and starts an ImageLoadTask.
 * The task reads the screen metrics on the UI thread, downloads each image source with Glide in
 * the background, and hands every bitmap to onProgressUpdate. onProgressUpdate replaces the span
 * with a resized one and sets the text again. htmlSpannable is the text that the fragment and the
 * task share.
 */
package net.dalrino.cnh.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import net.dalrino.cnh.Activities.NewsViewerActivity;
import net.dalrino.cnh.Helpers.CustomTypefaceSpan;
import net.dalrino.cnh.Models.CyanideCache;
import net.dalrino.cnh.Models.CyanideNewsArticle;
import net.dalrino.cnh.R;

public class NewsViewerFragment extends CyanideFragment {

    /* STATE */
    TextView mTextView;
    CyanideNewsArticle newsArticle;
    LinearLayout newsLayout;
    /**
     * Read by the task's background loop and rewritten span by span on the UI thread in
     * onProgressUpdate.
     */
    private SpannableStringBuilder htmlSpannable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_news_viewer, container, false);
        super.onCreate(savedInstanceState);

        mTextView = (TextView) rootView.findViewById(R.id.textView);
        // The font is loaded from assets on each call.
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/CREABBRG.ttf");
        mTextView.setTypeface(myTypeface);
        // Makes the link spans produced by Html.fromHtml respond to taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Requires the NEWS_ITEM argument to hold a key present in CyanideCache.newsCache. This
        // local shadows the field, which setNewsArticle assigns.
        CyanideNewsArticle newsArticle = CyanideCache.newsCache.get(getArguments().getString(NewsViewerActivity.NEWS_ITEM));
        setNewsArticle(newsArticle);
        setSeizureState();
        return rootView;
    }

    private void setSeizureState() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean seizureModeEnabled = settings.getBoolean("seizureModeEnabled", false);
        if (seizureModeEnabled) {
            Animation seizureAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.seizure);
            mTextView.startAnimation(seizureAnimation);
        }
    }

    /* HOSTING ACTIVITY HELPERS */

    public CyanideNewsArticle getNewsItem() {
        return newsArticle;
    }

    /**
     * Needs mTextView already inflated and a host that is an ActionBarActivity. Each call starts a
     * new image download task.
     */
    public void setNewsArticle(CyanideNewsArticle article)
    {
        newsArticle = article;

        // Update content item
        setActionBarTitle(article.title);
        // The title is placed in front of the content as an h2 heading, so it renders above the
        // article body.
        String titledHtml = "<h2>" + article.title + "</h2>" + "<br/>" + article.content;

        // With no image getter, each img tag becomes an ImageSpan with a placeholder drawable, and
        // getSource returns the tag's src.
        Spanned spanned = Html.fromHtml(titledHtml);
        // The text must be a builder so its spans can be removed and replaced later. The result is
        // reused if it already is one and copied otherwise.
        if (spanned instanceof SpannableStringBuilder){
            this.htmlSpannable = (SpannableStringBuilder) spanned;
        } else {
            this.htmlSpannable = new SpannableStringBuilder(spanned);
        }

        mTextView.setText(this.htmlSpannable);
        // Each call starts another task, and a task that is already running keeps going.
        new ImageLoadTask().execute();

    }

    public void setActionBarTitle(CharSequence title)
    {
        // Applies the custom font across the whole title. The host activity must be an
        // ActionBarActivity, or the cast fails.
        SpannableString s = new SpannableString(title);
        Typeface myTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/CREABBRG.ttf");
        s.setSpan(new CustomTypefaceSpan(myTypeface), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(s);
    }

    /**
     * Called by the host when the seizure preference changes.
     */
    @Override
    public void seizureStateChanged() {
        this.setSeizureState();
    }



    private class ImageLoadTask extends AsyncTask <Object, Object, Object> {

        /**
         * Filled in onPreExecute on the UI thread, before doInBackground reads it through
         * onProgressUpdate.
         */
        DisplayMetrics metrics = new DisplayMetrics();

        @Override
        protected void onPreExecute() {
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        }

        @Override
        protected Object doInBackground(Object[] params){
            // Download every image embedded in the article
            for (ImageSpan img : htmlSpannable.getSpans(0, htmlSpannable.length(), ImageSpan.class)) {

                try {
                    String urlString = img.getSource();

                    try {
                        // Ensure the URL is encoded properly
                        URL url = new URL(urlString);
                        // The multi-argument URI constructor quotes illegal characters, so a path
                        // such as "a b.png" becomes "a%20b.png".
                        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                        URL fullUrl = uri.toURL();

                        // get() blocks this background thread until Glide has decoded the bitmap
                        // or failed.
                        Bitmap bitmap = Glide.with(mTextView.getContext()).load(fullUrl.toString()).asBitmap().into(-1, -1).get();
                        // The span and bitmap travel as varargs to onProgressUpdate, which runs on
                        // the UI thread.
                        publishProgress(img, bitmap);
                    } catch (URISyntaxException | MalformedURLException | ExecutionException e) {
                        // Couldn't download image
                        img.getDrawable().setAlpha(0);
                    }

                } catch (InterruptedException e) {
                    // Hide the placeholder image
                    img.getDrawable().setAlpha(0);
                }
            }
            // No result is used; all updates happen in onProgressUpdate.
            return null;
        }


        @Override
        protected void onProgressUpdate(Object... values)
        {
            ImageSpan img = (ImageSpan) values[0];
            Drawable d = new BitmapDrawable((Bitmap) values[1]);
            // Scales pixels by screen density. For example, a 400px-wide bitmap at density 2.0
            // becomes 800px wide.
            int width = (int)(d.getIntrinsicWidth() * metrics.density );
            int height = (int)(d.getIntrinsicHeight() * metrics.density);
            // Scale down to the screen width, keeping the aspect ratio
            if (width > metrics.widthPixels)
            {
                // Height is scaled from the intrinsic sizes with integer math. For example, a
                // 400x300 image on a 720px-wide screen gets 300*720/400 = 540, and the width
                // becomes 720.
                height = d.getIntrinsicHeight() * metrics.widthPixels / d.getIntrinsicWidth();
                width = metrics.widthPixels;
            }
            d.setBounds(0, 0, width, height);
            ImageSpan newImg = new ImageSpan(d, img.getSource());
            // getSpanStart and getSpanEnd return -1 if the span is no longer attached, and the
            // checks below then place the new span at 0.
            int start = htmlSpannable.getSpanStart(img);
            int end = htmlSpannable.getSpanEnd(img);
            if (start == -1) { start = 0; }
            if (end == -1) { end = 0; }
            htmlSpannable.removeSpan(img);
            htmlSpannable.setSpan(newImg, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Setting the text again makes the TextView lay out with the new drawable bounds.
            mTextView.setText(htmlSpannable);
        }

    }

}
