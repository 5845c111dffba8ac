// Stand-in for the VAP player's animation config (a renderer's part that can't be had here).
package com.tencent.qgame.animplayer

class PointRect(val x: Int, val y: Int, val w: Int, val h: Int)

class AnimConfig {
  var videoWidth = 0
  var videoHeight = 0
  var width = 0
  var height = 0
  var fps = 0
  var alphaPointRect: PointRect? = null
  var rgbPointRect: PointRect? = null
}
