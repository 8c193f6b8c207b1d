/*
 * Base type for the comics, shorts and news articles held by CyanideCache. It stores the shared
 * fields, and fromXml fills them from a parsed AtomEntry, turning its date texts into Dates.
 * Entries are Serializable so the cache can write them to disk, except for the favorite mark. That
 * mark is restored from the separately stored favorites maps.
 */
package net.dalrino.cnh.Models;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class CyanideEntry implements Serializable {


    private static final long serialVersionUID = 1L;
    private static final String TAG = "CyanideEntry";

    public String id;
    public String title;
    public String authorName;
    public String webUrl;
    /**
     * May stay null after fromXml. Cache.add then derives it from the id or rejects the entry.
     */
    public Date created;
    public Date lastUpdated;
    /**
     * A non-null value marks a deletion. Cache.add removes an existing entry with the same id and
     * never stores a deleted one.
     */
    public Date deletedDate;
    /**
     * Transient, so it is not written with the entry. Cache.add sets it from the loaded favorites
     * map.
     */
    public transient Date favoritedAt;


    public CyanideEntry(String id, String title, String authorName, String webUrl) {
        this.id = id;
        this.title = title;
        this.authorName = authorName;
        this.webUrl = webUrl;
        this.favoritedAt = null;
        this.deletedDate = null;
    }
    /**
     * Used by subclasses that fill the fields later through fromXml.
     */
    protected CyanideEntry() {
        this.favoritedAt = null;
    }




    /**
     * The Z pattern needs a numeric offset, so a trailing "Z" is replaced with +0000. Fractional
     * seconds and the colon of an offset such as +01:00 are dropped.
     */
    static String parsableDate(String date) {
        // Example: 2015-03-01T10:00:00.5+01:00 becomes 2015-03-01T10:00:00+0100, and
        // 2015-03-01T10:00:00Z becomes 2015-03-01T10:00:00+0000.
        return date.replaceAll("Z$", "+0000").replaceAll("\\.\\d+|:(?=\\d\\d$)", "");
    }

    protected void fromXml(AtomEntry e) throws ParseException {

        id = e.id;

        SimpleDateFormat iso8601format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // A missing date becomes an empty string, which parse rejects, so the field ends up null
        // rather than the exception escaping. The same holds for the two dates below.
        String createdDateString = e.created != null ? parsableDate(e.created) : "";
        try {
            created = iso8601format.parse(createdDateString);
        }
        catch (ParseException ex) {
            created = null;
        }

        String lastUpdatedDateString = e.lastUpdated != null ? parsableDate(e.lastUpdated) : "";
        try {
            lastUpdated = iso8601format.parse(lastUpdatedDateString);
        }
        catch (ParseException ex) {
            lastUpdated = null;
        }

        String deletedDateString = e.deletedDate != null ? parsableDate(e.deletedDate) : "";
        try {
            deletedDate = iso8601format.parse(deletedDateString);
        }
        catch (ParseException ex) {
            deletedDate = null;
        }

        // For a deleted entry only the id and the dates are filled. Title, link and author keep
        // their previous values.
        if (deletedDate == null) {
            title = e.title;
            webUrl = e.alternateLink;
            authorName = e.authorName;
        }
    }


}
