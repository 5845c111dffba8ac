/*
 * Holds the single background thread that GappeyVapView queues asset loading on.
 */
package expo.modules.gappeyvap

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val loadExecutor: ExecutorService = Executors.newSingleThreadExecutor()
