package expo.modules.gappeypag

import java.util.concurrent.Executors

/**
 * Single thread, so queued loads run one at a time in submission order.
 */
private val loadExecutor = Executors.newSingleThreadExecutor()
