/*
 * Turns the setup response code into the promise result. It first removes the pending timeout,
 * then checks and sets the shared completed flag, returning if ReferrerTimeoutTask already
 * resolved the promise. On OK it reads the referrer string, closes the connection and resolves
 * "success"; every other code closes the connection and resolves "unavailable".
 */
package installreferrer

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import expo.modules.kotlin.Promise
import java.util.concurrent.atomic.AtomicBoolean

class ReferrerStateCallback(
    private val module: InstallReferrerModule,
    private val timeoutTask: Runnable,
    private val completed: AtomicBoolean,
    private val client: InstallReferrerClient,
    private val promise: Promise,
) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        module.mainHandler.removeCallbacks(timeoutTask)
        // The flag is set before any resolve, so a timeout that runs later sees true and does
        // nothing.
        if (completed.get()) return
        completed.set(true)

        // Only OK can give "success"; FEATURE_NOT_SUPPORTED, SERVICE_UNAVAILABLE and any unknown
        // code all resolve "unavailable".
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    // The details are read before endConnection because they come through the live
                    // connection; a null referrer becomes an empty string.
                    val referrer = client.installReferrer.installReferrer
                    client.endConnection()
                    promise.resolve(
                        mapOf(
                            "status" to "success",
                            "installReferrer" to (referrer ?: ""),
                        ),
                    )
                } catch (e: Exception) {
                    // A failure while closing is ignored, so the "error" result is still sent.
                    try {
                        client.endConnection()
                    } catch (_: Exception) {
                    }
                    promise.resolve(
                        mapOf(
                            "status" to "error",
                            "error" to (e.message ?: "Failed to read install referrer"),
                        ),
                    )
                }
            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                try {
                    client.endConnection()
                } catch (_: Exception) {
                }
                promise.resolve(mapOf("status" to "unavailable"))
            }

            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                try {
                    client.endConnection()
                } catch (_: Exception) {
                }
                promise.resolve(mapOf("status" to "unavailable"))
            }

            else -> {
                try {
                    client.endConnection()
                } catch (_: Exception) {
                }
                promise.resolve(mapOf("status" to "unavailable"))
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
        // Intentionally empty: the timeout task settles the promise if setup never finished.
    }
}
