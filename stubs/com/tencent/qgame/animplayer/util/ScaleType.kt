// Stand-in for the VAP player's scale types.
package com.tencent.qgame.animplayer.util

enum class ScaleType { FIT_CENTER, CENTER_CROP }
