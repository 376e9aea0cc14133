package com.draderen.kygoalbumoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a cached track file. Audio tags have no fields for the privacy, terms and EULA
 * links, so a track read from a file leaves them null.
 */
final class TrackInfo {

    String title;
    String artist;
    String album;
    String genre;
    String privacyUrl;
    String termsUrl;
    String eulaUrl;

    /**
     * Reads the tags of the file at path; a file that cannot be read throws.
     */
    static TrackInfo read(final String path) throws IOException {
        // This is released in finally, so a retriever is not leaked when setDataSource throws.
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable path throws here, before any tag is read; the tests make it throw
            // IllegalArgumentException.
            retriever.setDataSource(path);
            final TrackInfo info = new TrackInfo();
            // extractMetadata returns null for a tag the file lacks, so any of these four can be
            // null.
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            retriever.release();
        }
    }
}
