/*
 * Exposes a "GappeySvga" module to JavaScript with a function that registers decryption keys and a
 * native view with four props. The key function writes into GapeDecryptor's shared key map, where
 * decrypt looks up the kid from each file header. Each prop setter stores its value on the view
 * and then calls applyProps. A null value falls back to a default: loop false, autoPlay true,
 * clearsAfterStop false.
 */
package expo.modules.gappeysvga

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

class GappeySvgaModule : Module() {
  override fun definition(): ModuleDefinitionData {
    return ModuleDefinition {
      Name("GappeySvga")

      Function("setDecryptionKey") { kid: String, keyHex: String ->
        GapeDecryptor.setKey(kid, keyHex)
      }

      View(GappeySvgaView::class) {
        Events("onStart", "onComplete", "onError")

        // A null src is stored as null rather than replaced with a default.
        Prop("src") { view: GappeySvgaView, src: String? ->
          view.src = src
          view.applyProps()
        }

        Prop("loop") { view: GappeySvgaView, loop: Boolean? ->
          view.loop = loop ?: false
          view.applyProps()
        }

        Prop("autoPlay") { view: GappeySvgaView, autoPlay: Boolean? ->
          view.autoPlay = autoPlay ?: true
          view.applyProps()
        }

        Prop("clearsAfterStop") { view: GappeySvgaView, clears: Boolean? ->
          view.clearsAfterStop = clears ?: false
          view.applyProps()
        }
      }
    }
  }
}
