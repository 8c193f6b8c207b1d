/*
 * Reads an Atom-style feed from a stream into a list of raw entries once, at construction, then
 * sorts them by category term into shorts, comics and news articles. The constructor puts a pull
 * parser on the root tag and calls parse, which hands each entry element to readEntry and skips
 * all else through skipTag. The entry list is the only state shared by parsing and the three
 * getters, and each getter builds a new list, calling fromXml on a fresh model object per matching
 * entry.
 */
package net.dalrino.cnh.Models;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CyanideFeedParser {
    private static final String TAG = "CyanideFeedParser";
    /**
     * A null namespace makes require skip the namespace check, so only the event type and tag name
     * are matched.
     */
    private static final String ns = null;

    private XmlPullParser parser;
    private List<AtomEntry> entries;

    /**
     * The stream is always closed here, even when parsing fails. An XmlPullParserException is
     * thrown on as an IOException, so a broken feed fails the load instead of giving partial lists.
     */
    public CyanideFeedParser(InputStream inputStream) throws IOException, SAXException {
        try {
            this.parser = Xml.newPullParser();
            this.parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            this.parser.setInput(inputStream, null);
            // Moves past the prolog to the root start tag, which parse then requires to be feed.
            this.parser.nextTag();

            this.parse();
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        } finally {
            inputStream.close();
        }
    }

    /**
     * Starts on the feed start tag and ends on its end tag. The loop stops at the first end tag
     * met at feed level, which is the feed's own, because readEntry and skipTag consume every
     * nested element whole; text between children is passed over.
     */
    public void parse() throws IOException, XmlPullParserException {
        // A fresh list on each run, filled in document order.
        this.entries = new LinkedList<>();
        this.parser.require(XmlPullParser.START_TAG, ns, "feed");

        while (this.parser.next() != XmlPullParser.END_TAG) {
            if (this.parser.getEventType() != XmlPullParser.START_TAG) continue;

            String name = this.parser.getName();
            if (name.equals("entry")) {
                this.entries.add(this.readEntry());
            } else skipTag();
        }
    }

    /**
     * Starts on an entry start tag and returns on its end tag, checked at the end. Each child
     * handler must leave the parser on that child's own end tag so the next call to next reaches
     * the following sibling; nextText does this for text elements, nextTag for empty ones. A child
     * that appears twice overwrites the earlier value.
     */
    private AtomEntry readEntry() throws IOException, XmlPullParserException {
        this.parser.require(XmlPullParser.START_TAG, ns, "entry");
        AtomEntry entry = new AtomEntry();

        while (this.parser.next() != XmlPullParser.END_TAG) {
            if (this.parser.getEventType() != XmlPullParser.START_TAG) continue;

            String name = this.parser.getName();
            switch (name) {
                case "id":
                    entry.id = this.parser.nextText();
                    break;
                case "title":
                    entry.title = this.parser.nextText();
                    break;
                // Attributes must be read while the parser is still on the start tag. nextTag then
                // steps to the link's end tag, so an empty link element is expected. A link without
                // rel is the alternate one.
                case "link":
                    String rel = this.parser.getAttributeValue(null, "rel");
                    switch (rel != null ? rel : "alternate") {
                        case "alternate":
                            entry.alternateLink = this.parser.getAttributeValue(null, "href");
                            this.parser.nextTag();
                            break;
                        case "enclosure":
                            entry.enclosureLink = this.parser.getAttributeValue(null, "href");
                            this.parser.nextTag();
                            break;
                        default:
                            skipTag();
                            break;
                    }
                    break;
                case "created":
                    entry.created = this.parser.nextText();
                    break;
                case "updated":
                    entry.lastUpdated = this.parser.nextText();
                    break;
                case "deleted_date":
                    entry.deletedDate = this.parser.nextText();
                    break;
                // Walks the author's children up to its own end tag, keeping only name, so the
                // outer loop resumes after the author element.
                case "author":
                    while (this.parser.next() != XmlPullParser.END_TAG) {
                        if (this.parser.getEventType() != XmlPullParser.START_TAG) continue;
                        name = this.parser.getName();
                        switch (name) {
                            case "name":
                                entry.authorName = this.parser.nextText();
                                break;
                            default:
                                skipTag();
                                break;
                        }
                    }
                    break;
                case "category":
                    // Takes the term attribute and, like link, expects an empty element.
                    entry.category = this.parser.getAttributeValue(null, "term");
                    this.parser.nextTag();
                    break;
                case "summary":
                    entry.summary = this.parser.nextText();
                    break;
                case "content":
                    entry.content = this.parser.nextText();
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        this.parser.require(XmlPullParser.END_TAG, ns, "entry");
        return entry;
    }

    /**
     * Consumes the current element and all inside it by counting depth. For an element a holding
     * an empty b, depth goes 1, 2 at b's start, 1 at b's end, 0 at a's end, so the parser stops on
     * a's end tag as callers expect.
     */
    private void skipTag() throws XmlPullParserException, IOException {
        if (this.parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        int depth = 1;

        while (depth != 0) {
            switch (this.parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Picks video and deleted entries; deleted ones also appear in the getComics result.
     */
    public List<CyanideShort> getShorts() throws ParseException {
        List<CyanideShort> shorts = new ArrayList<>();

        if (this.entries != null) {
            for (AtomEntry e : this.entries) {
                if (e.category.equals("video") || e.category.equals("deleted")) {
                    CyanideShort s = new CyanideShort();
                    s.fromXml(e);
                    shorts.add(s);
                }
            }
        }

        return shorts;
    }

    /**
     * Picks comic and deleted entries, in feed order.
     */
    public List<CyanideComic> getComics() throws ParseException {
        List<CyanideComic> comics = new ArrayList<>();

        if(this.entries != null) {
            for (AtomEntry e : this.entries) {
                if (e.category.equals("comic") || e.category.equals("deleted")) {
                    CyanideComic c = new CyanideComic();
                    c.fromXml(e);
                    comics.add(c);
                }
            }
        }

        return comics;
    }

    /**
     * Only news entries; deleted ones are left out here.
     */
    public List<CyanideNewsArticle> getNewsArticles() throws ParseException {
        List<CyanideNewsArticle> news = new ArrayList<>();

        if (this.entries != null) {
            for (AtomEntry e : this.entries) {
                if (e.category.equals("news") ) {
                    CyanideNewsArticle n = new CyanideNewsArticle();
                    n.fromXml(e);
                    news.add(n);
                }
            }
        }

        return news;
    }
}
