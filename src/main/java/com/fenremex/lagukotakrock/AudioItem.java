/*
 * Immutable record of one playlist track: where its audio comes from, the title shown in the list,
 * a description, and the type shown in the info dialog.
 */
package com.fenremex.lagukotakrock;

/**
 * A track of a playlist.
 */
public class AudioItem {
    public final String fileName; // where the audio is fetched from: a URL, a resource URI or a file path
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String fileName, String title, String description, String type) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
