/*
 * Defines an Expo module that exposes a `setDecryptionKey` function, which forwards two strings to
 * `GapeDecryptor.setKey`, and a native view backed by `GappeyVapView`. Each prop setter only
 * assigns a field, and `applyProps` runs once after a batch of prop updates. `release` runs when
 * the view is destroyed.
 */
package expo.modules.gappeyvap

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GappeyVapModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("GappeyVap")

        Function("setDecryptionKey") { kid: String, keyHex: String ->
            GapeDecryptor.setKey(kid, keyHex)
        }

        View(GappeyVapView::class) {
            Events("onStart", "onComplete", "onError")

            Prop("src") { view: GappeyVapView, src: String? ->
                view.src = src
            }

            // A null prop falls back to a default: `loop` becomes false, `muted` becomes true and
            // `resizeMode` becomes "contain".
            Prop("loop") { view: GappeyVapView, loop: Boolean? ->
                view.loop = loop ?: false
            }

            Prop("muted") { view: GappeyVapView, muted: Boolean? ->
                view.muted = muted ?: true
            }

            Prop("resizeMode") { view: GappeyVapView, resizeMode: String? ->
                view.resizeMode = resizeMode ?: "contain"
            }

            OnViewDidUpdateProps { view: GappeyVapView ->
                view.applyProps()
            }

            OnViewDestroys { view: GappeyVapView ->
                view.release()
            }
        }
    }
}
