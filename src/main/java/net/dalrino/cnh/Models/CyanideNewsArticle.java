/*
 * Model of a news entry that adds summary and content text to the CyanideEntry fields, built
 * either directly or from a parsed feed entry.
 */
package net.dalrino.cnh.Models;

import java.text.ParseException;

public class CyanideNewsArticle extends CyanideEntry {
    private static final long serialVersionUID = 1L;

    public String summary;
    public String content;
    public CyanideNewsArticle(String id, String title, String authorName, String webUrl, String summary, String content) {
        super(id, title, authorName, webUrl);
        this.summary = summary;
        this.content = content;
    }

    protected CyanideNewsArticle() {
        super();
    }

    @Override
    public void fromXml(AtomEntry e) throws ParseException {
        // The base class fills its shared fields first; summary and content are then copied
        // unchanged.
        super.fromXml(e);
        this.summary = e.summary;
        this.content = e.content;
    }
}
