package com.draderen.kygoalbumoffline;

/**
 * One track of a playlist. The path is the track's file entry in the album's resource array (a
 * URL), and the name is the last part of that path.
 */
final class AudioItem {

    String name;
    String path;
    String title;
    String description;
    String linerNotesUrl;
    String trackType;

    /**
     * Leaves all fields null.
     */
    AudioItem() {
    }

    AudioItem(final String path, final String title, final String description, final String trackType) {
        this.path = path;
        // From x/y/song.mp3 the name is song.mp3; a path with no slash is used whole.
        this.name = path.substring(path.lastIndexOf('/') + 1);
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The list row shows the track's title.
     */
    @Override
    public String toString() {
        return title;
    }
}
