// Stand-in for the Play Store's install referrer service (com.android.vending), a store that can't
// be had here: the binder that the real installreferrer library connects to. It answers the
// referrer it was installed with, the click and install times (when it was made) and no instant app.
package com.google.android.finsky.externalreferrer

import android.os.Bundle

class PlayStoreReferrerService(private val referrer: String) : IGetInstallReferrerService.Stub() {
  private val installedSeconds = System.currentTimeMillis() / 1000

  override fun c(request: Bundle): Bundle = Bundle().apply {
    putString("install_referrer", referrer)
    putLong("referrer_click_timestamp_seconds", installedSeconds)
    putLong("install_begin_timestamp_seconds", installedSeconds)
    putBoolean("google_play_instant", false)
  }
}
