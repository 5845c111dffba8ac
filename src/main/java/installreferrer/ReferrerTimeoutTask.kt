/*
 * Runs after the delay; if the callback has not yet set the shared flag, it sets it, closes the
 * client ignoring errors and resolves "unavailable".
 */
package installreferrer

import com.android.installreferrer.api.InstallReferrerClient
import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class ReferrerTimeoutTask(
    private val completed: AtomicBoolean,
    private val client: InstallReferrerClient,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        if (completed.get()) return
        completed.set(true)
        try {
            client.endConnection()
        } catch (_: Exception) {
        }
        promise.resolve(mapOf("status" to "unavailable"))
    }
}
