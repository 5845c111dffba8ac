/*
 * Callbacks for playback starting, stopping, pausing and resuming.
 */
package app.events;

public interface PlaybackListener {
      void onStart();
      void onStop();
      void onPause();
      void onResume();
    }
