/*
 * Holds one feed entry's raw text fields as the parser reads them, before CyanideEntry.fromXml
 * turns them into a typed entry.
 */
package net.dalrino.cnh.Models;

public class AtomEntry {

    public String id;

    public String title;
    public String authorName;

    public String alternateLink;
    /**
     * CyanideComic.fromXml takes enclosureLink as the comic image URL.
     */
    public String enclosureLink;

    /**
     * Dates stay as feed text here. fromXml normalizes them with parsableDate, and a null or
     * unparsable value becomes a null Date.
     */
    public String lastUpdated;
    public String created;
    public String deletedDate;

    public String summary;
    public String content;
    public String category;



    @Override
    public String toString() {
        return "AtomEntry{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", authorName='" + authorName + '\'' +
                ", alternateLink='" + alternateLink + '\'' +
                ", enclosureLink='" + enclosureLink + '\'' +
                ", lastUpdated='" + lastUpdated + '\'' +
                ", created='" + created + '\'' +
                ", summary='" + summary + '\'' +
                ", content='" + content + '\'' +
                ", category='" + category + '\'' +
                '}';
    }
}
