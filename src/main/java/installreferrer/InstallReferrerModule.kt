/*
 * Exposes a JavaScript async function, getInstallReferrer, that fetches the install referrer and
 * resolves with a map whose "status" is "success", "unavailable" or "error"; no shown path
 * rejects. It builds one InstallReferrerClient and gives the same AtomicBoolean to a
 * ReferrerStateCallback and a ReferrerTimeoutTask, so whichever runs first resolves the promise
 * and the other returns early. The timeout is posted on the main-looper handler, which the
 * callback also uses to cancel it.
 */
package installreferrer

import android.os.Handler
import android.os.Looper
import com.android.installreferrer.api.InstallReferrerClient
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean

class InstallReferrerModule : Module() {

    /**
     * Internal so ReferrerStateCallback can remove the timeout from the same queue it was posted
     * to.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    override fun definition() =
        ModuleDefinition {
            Name("GappeyInstallReferrer")

            AsyncFunction("getInstallReferrer") { promise: Promise ->
                val context = appContext.reactContext ?: run {
                    promise.resolve(mapOf("status" to "unavailable"))
                    return@AsyncFunction
                }
                try {
                    val client = InstallReferrerClient.newBuilder(context).build()
                    // Starts false; the callback and the timeout each set it before resolving and
                    // skip their work if it is already true.
                    val completed = AtomicBoolean()
                    val timeoutTask = ReferrerTimeoutTask(completed, client, promise)
                    client.startConnection(
                        ReferrerStateCallback(
                            module = this@InstallReferrerModule,
                            timeoutTask = timeoutTask,
                            completed = completed,
                            client = client,
                            promise = promise,
                        ),
                    )
                    // If setup never reports within 5000 ms, the timeout resolves "unavailable". It is
                    // posted only once startConnection has returned, so a connect that throws leaves
                    // no timeout behind to settle the promise a second time.
                    mainHandler.postDelayed(timeoutTask, 5000L)
                } catch (e: Exception) {
                    // Exceptions from building or connecting the client become "error", carrying
                    // the exception message, or fixed text when the message is null.
                    promise.resolve(
                        mapOf(
                            "status" to "error",
                            "error" to (e.message ?: "Exception connecting to install referrer"),
                        ),
                    )
                }
            }
        }
}
