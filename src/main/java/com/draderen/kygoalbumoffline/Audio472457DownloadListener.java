/*
 * Forwards download results to Audio472457.handleAudioResult and records in lastUrl the URL of a
 * download that has not started or has failed, while ignoring every other state change.
 */
package com.draderen.kygoalbumoffline;

final class Audio472457DownloadListener implements DownloadCallbacks.DownloadListener {
   final Audio472457 outer;
   final AudioItem item;

   Audio472457DownloadListener(Audio472457 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult result) {
      Audio472457.handleAudioResult(this.outer, this.item, result);
   }

   @Override
   public final void onStateChanged(String url, int status) {
      // Only STATE_NOT_STARTED and STATE_ERROR keep the URL.
      if (status != DownloadCallbacks.STATE_NOT_STARTED && status != DownloadCallbacks.STATE_ERROR) {
         return;
      }
      this.outer.lastUrl = url;
   }
}
