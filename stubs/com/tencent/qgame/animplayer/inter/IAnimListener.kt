// Stand-in for the VAP player's listener: the player calls it from its worker thread.
package com.tencent.qgame.animplayer.inter

import com.tencent.qgame.animplayer.AnimConfig

interface IAnimListener {
  fun onVideoConfigReady(config: AnimConfig): Boolean
  fun onVideoStart()
  fun onVideoRender(frameIndex: Int, config: AnimConfig?)
  fun onVideoComplete()
  fun onVideoDestroy()
  fun onFailed(errorType: Int, errorMsg: String?)
}
