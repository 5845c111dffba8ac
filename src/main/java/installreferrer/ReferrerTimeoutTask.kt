package installreferrer

import com.android.installreferrer.api.InstallReferrerClient
import expo.modules.kotlin.Promise
import kotlin.jvm.internal.Ref

internal class ReferrerTimeoutTask(
    private val completed: Ref.BooleanRef,
    private val client: InstallReferrerClient,
    private val promise: Promise,
) : Runnable {
    override fun run() {
        // Does nothing if the callback already settled the promise; otherwise it claims the flag.
        if (completed.element) return
        completed.element = true
        try {
            client.endConnection()
        } catch (_: Exception) {
        }
        promise.resolve(mapOf("status" to "unavailable"))
    }
}
