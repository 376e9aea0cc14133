package com.draderen.kygoalbumoffline;

/**
 * Routes album info for one item back to the activity.
 */
final class Audio472455$16 implements AlbumInfoRequest.Listener {

    final Audio472455 audio;
    final AudioItem item;

     Audio472455$16(Audio472455 audio, AudioItem ai) {
        this.audio = audio;
        this.item = ai;
    }

    @Override
    public final void onAlbumInfo(AlbumInfo albuminfoitem) {
        Audio472455.access$3300(audio, item, albuminfoitem);
    }

    @Override
    public final void onError(String error, int errcode) {
        // Only codes -3 and -1 keep their message; other errors are ignored.
        if (errcode == -3 || errcode == -1)
            audio.errorMessage = error;
    }
}
