// Stand-in for libpag, a renderer that can't run here: a PAG file loads only when its data starts
// with PAG's magic; nothing is rendered.
package org.libpag

import java.io.File

open class PAGComposition

class PAGFile private constructor() : PAGComposition() {
  companion object {
    @JvmStatic
    fun Load(bytes: ByteArray): PAGFile? =
      if (bytes.size >= 3 && String(bytes, 0, 3, Charsets.US_ASCII) == "PAG") PAGFile() else null

    @JvmStatic
    fun Load(path: String): PAGFile? = File(path).takeIf { it.isFile }?.let { Load(it.readBytes()) }
  }
}
