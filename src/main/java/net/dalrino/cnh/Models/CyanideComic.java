/*
 * A comic entry: the shared entry fields plus the image URL, which fromXml takes from the feed's
 * enclosure link after the base fields are filled.
 */
package net.dalrino.cnh.Models;

import java.text.ParseException;

public class CyanideComic extends CyanideEntry {

    private static final long serialVersionUID = 1L;

    public String comicImageUrl;

    public CyanideComic(String id, String title, String authorName, String comicWebUrl, String comicImageUrl) {
        super(id, title, authorName, comicWebUrl);
        this.comicImageUrl = comicImageUrl;
    }
    protected CyanideComic() {
        super();
    }

    @Override
    public void fromXml(AtomEntry e) throws ParseException {
        super.fromXml(e);
        comicImageUrl = e.enclosureLink;
    }

}
