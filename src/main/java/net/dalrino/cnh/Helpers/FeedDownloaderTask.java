/*
 * Downloads a feed in the background and passes the response to a subclass. doInBackground opens
 * only the first URL, wraps the response body in a CyanideFeedParser and returns whatever
 * handleParsing builds. An I/O or SAX failure yields null, which the callers in CyanideCache
 * report as an error.
 */
package net.dalrino.cnh.Helpers;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.dalrino.cnh.Models.CyanideFeedParser;

import org.xml.sax.SAXException;

public abstract class FeedDownloaderTask<T> extends AsyncTask<URL, Integer, T> {


    private static final String TAG = "FeedDownloaderTask";
    /**
     * Runs on the background thread. It must finish reading the stream before it returns, because
     * the finally block disconnects right after.
     */
    protected abstract T handleParsing(CyanideFeedParser parser);

    @Override
    protected T doInBackground(URL... url) {
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url[0].openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            CyanideFeedParser parser = new CyanideFeedParser(in);
            return handleParsing(parser);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

}
