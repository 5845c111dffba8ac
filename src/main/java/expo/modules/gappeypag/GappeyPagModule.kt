/*
 * Exposes a key setter that forwards to GapeDecryptor, and a native animation view whose props
 * each store a value and then call applyProps.
 */
package expo.modules.gappeypag

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GappeyPagModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GappeyPag")

    // Synchronous function
    Function("setDecryptionKey") { kid: String, keyHex: String ->
      GapeDecryptor.setKey(kid, keyHex)
    }

    View(GappeyPagView::class) {
      Events("onStart", "onComplete", "onError")

      Prop("src") { view: GappeyPagView, value: String? ->
        view.src = value
        view.applyProps()
      }

      Prop("loop") { view: GappeyPagView, value: Boolean? ->
        view.loop = value ?: false
        // A null loop becomes false, and applyProps still updates the repeat count even when src
        // is unchanged and no reload happens.
        view.applyProps()
      }

      Prop("autoPlay") { view: GappeyPagView, value: Boolean? ->
        view.autoPlay = value ?: true
        view.applyProps()
      }
    }
  }
}
