/*
 * Model of a video short that adds a thumbnail URL to the CyanideEntry fields.
 */
package net.dalrino.cnh.Models;

import java.text.ParseException;

public class CyanideShort extends CyanideEntry {
    private static final long serialVersionUID = 1L;

    public String thumbnailUrl;

    protected CyanideShort() {
        super();
    }

    public CyanideShort(String id, String title, String authorName, String webUrl, String thumbnailUrl) {
        super(id, title, authorName, webUrl);
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public void fromXml(AtomEntry e) throws ParseException {
        super.fromXml(e);
        // The thumbnail is the enclosure link the feed parser read for this entry.
        this.thumbnailUrl = e.enclosureLink;
    }
}
