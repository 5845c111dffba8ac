package expo.modules.gappeygape

import expo.modules.gappeysvga.GapeDecryptor
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Exposes the GappeyGape image view and its decryption key setup to JavaScript.
 */
class GappeyGapeModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GappeyGape")

    // Registers the key on the decryptor that GappeyGapeView uses.
    Function("setDecryptionKey") { kid: String, keyHex: String ->
      GapeDecryptor.setKey(kid, keyHex)
    }

    View(GappeyGapeView::class) {
      Events("onLoad", "onError")

      Prop("src") { view: GappeyGapeView, src: String? ->
        view.src = src
        view.applyProps()
      }

      Prop("resizeMode") { view: GappeyGapeView, resizeMode: String? ->
        view.resizeMode = resizeMode
        view.applyProps()
      }
    }
  }
}
