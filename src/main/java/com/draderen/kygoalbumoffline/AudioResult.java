package com.draderen.kygoalbumoffline;

/**
 * A track that AudioCacheService has in its cache: the URL it came from and its cached file.
 */
final class AudioResult {

    final String url;
    /**
     * Null when the broadcast carried no TO_PATH extra.
     */
    final String path;

    AudioResult(final String url, final String path) {
        this.url = url;
        this.path = path;
    }
}
