/*
 * Hosts a VAP AnimView that plays a local animation file named by src and reports start,
 * completion and errors to JavaScript as events. Props are stored in fields and take effect only
 * when applyProps runs. applyProps always pushes the scale, mute and loop settings. Only when src
 * differs from playingSrc does it stop playback and hand the file check and reading to the shared
 * single-thread loadExecutor. Every worker result and player callback is posted back to the view's
 * thread, where isAttached, isReleased and a fresh playingSrc check drop stale work.
 */
package expo.modules.gappeyvap

import android.content.Context
import android.net.Uri
import android.widget.LinearLayout
import com.tencent.qgame.animplayer.AnimConfig
import com.tencent.qgame.animplayer.AnimView
import com.tencent.qgame.animplayer.PointRect
import com.tencent.qgame.animplayer.inter.IAnimListener
import com.tencent.qgame.animplayer.util.ScaleType
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/*
 * Holds the single background thread that GappeyVapView queues asset loading on.
 */
internal val loadExecutor: ExecutorService = Executors.newSingleThreadExecutor()

class GappeyVapView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    /**
     * Set on attach and cleared on detach; worker tasks and posted blocks give up when it is
     * false.
     */
    @Volatile private var isAttached = false
    /**
     * Set by release and cleared again on attach; paired with isAttached in every late-callback
     * guard.
     */
    @Volatile private var isReleased = false
    var loop = false
    var muted = false
    /**
     * The src that applyProps last acted on, not proof that it is playing. Comparing it with src
     * lets repeated applyProps calls return early. Loads compare against it to drop work for a
     * superseded src.
     */
    @Volatile private var playingSrc: String? = null
    var src: String? = null

    override val shouldUseAndroidLayout = true

    private val onStart by EventDispatcher()
    private val onComplete by EventDispatcher()
    private val onError by EventDispatcher()

    /**
     * Only "cover" maps to CENTER_CROP; any other value, including the default, gives FIT_CENTER.
     */
    var resizeMode: String = "contain"

    /**
     * Created and added as a full-size child during construction, so the init block below can
     * register its listener on it.
     */
    private val animView: AnimView = AnimView(context).also {
        addView(
            it,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        )
    }

    init {
        try {
            // Each callback posts its event dispatch, so events always go out on the view's
            // thread.
            animView.setAnimListener(object : IAnimListener {
                override fun onFailed(errorType: Int, errorMsg: String?) {
                    post {
                        try {
                            onError(mapOf("code" to errorType, "message" to (errorMsg ?: "VAP playback failed")))
                        } catch (_: Throwable) {
                        }
                    }
                }

                override fun onVideoComplete() {
                    post {
                        if (isAttached && !isReleased) {
                            try {
                                // A looping animation never reports completion.
                                if (!loop) {
                                    onComplete(emptyMap())
                                }
                            } catch (_: Throwable) {
                            }
                        }
                    }
                }

                override fun onVideoConfigReady(config: AnimConfig): Boolean {
                    // Without a VAP config, treat the video as side-by-side: colour left, alpha right.
                    if (config.alphaPointRect == null || config.rgbPointRect == null) {
                        // Non-positive reported sizes fall back to 1072x1280. With that width,
                        // halfWidth is 536, so colour is read from x 0–535 and alpha from x
                        // 536–1071, and the output becomes 536x1280.
                        val videoWidth = if (config.videoWidth > 0) config.videoWidth else 1072
                        val videoHeight = if (config.videoHeight > 0) config.videoHeight else 1280
                        // Integer division: an odd width such as 1073 also gives 536, leaving the
                        // last column unused.
                        val halfWidth = videoWidth / 2
                        config.rgbPointRect = PointRect(0, 0, halfWidth, videoHeight)
                        config.alphaPointRect = PointRect(halfWidth, 0, halfWidth, videoHeight)
                        config.width = halfWidth
                        config.height = videoHeight
                        // A missing or zero frame rate defaults to 30.
                        if (config.fps <= 0) {
                            config.fps = 30
                        }
                    }
                    return true
                }

                override fun onVideoDestroy() {
                }

                override fun onVideoRender(frameIndex: Int, config: AnimConfig?) {
                }

                // Start is reported only while attached and not released, like completion.
                override fun onVideoStart() {
                    post {
                        if (isAttached && !isReleased) {
                            try {
                                onStart(emptyMap())
                            } catch (_: Throwable) {
                            }
                        }
                    }
                }
            })
        } catch (_: Throwable) {
        }
    }

    /**
     * Must run on the view's thread after props change. Loop maps to Int.MAX_VALUE repetitions,
     * otherwise one play.
     */
    fun applyProps() {
        try {
            animView.setScaleType(if (resizeMode == "cover") ScaleType.CENTER_CROP else ScaleType.FIT_CENTER)
            animView.setMute(muted)
            animView.setLoop(if (loop) Int.MAX_VALUE else 1)
        } catch (_: Throwable) {
        }

        val currentSrc = src
        // Same src as last time: the current playback is kept and only the settings above change.
        if (currentSrc == playingSrc) return
        // Recorded before the load starts, so a later call with another src makes this load's
        // checks fail and abandon it.
        playingSrc = currentSrc

        // Stop any current playback.
        try {
            if (animView.isRunning()) animView.stopPlay()
        } catch (_: Throwable) {
        }

        // A null or empty src leaves the player stopped, with playingSrc recording that value.
        if (currentSrc.isNullOrEmpty()) return

        // File checks and reading run on the shared single-thread executor, so loads from all
        // views queue in order and the UI thread does no I/O.
        loadExecutor.execute {
            try {
                // Checked again here because the view may have been detached, or given another
                // src, while the task waited in the queue.
                if (!isAttached || isReleased) return@execute
                if (playingSrc != currentSrc) return@execute

                val parsedUri = Uri.parse(currentSrc)
                // Uri.parse gives the filesystem path for a file URI or a bare absolute path; when
                // it yields no path, the raw src string is tried instead.
                val file = File(parsedUri.path ?: currentSrc)

                if (!file.exists()) {
                    post {
                        try {
                            onError(mapOf("code" to -1, "message" to "File not found: ${file.path}"))
                        } catch (_: Throwable) {
                        }
                    }
                    return@execute
                }

                // Files that GapeDecryptor.isGapeFile accepts are read whole into memory and
                // passed to GapeDecryptor.decrypt, then played from a GappeyMemoryFileContainer.
                // Other files are played straight from disk. Reading whole files is what can raise
                // the OutOfMemoryError caught below.
                if (GapeDecryptor.isGapeFile(file)) {
                    val container = GappeyMemoryFileContainer(GapeDecryptor.decrypt(file.readBytes()))

                    post {
                        // Checked on the view's thread, since the attach state or src may change
                        // between the worker finishing and this block running.
                        if (!isAttached || isReleased || playingSrc != currentSrc) return@post
                        try {
                            animView.startPlay(container)
                        } catch (e: Throwable) {
                            onError(mapOf("code" to -2, "message" to "Failed to play VAP asset: ${e.message}"))
                        }
                    }
                } else {
                    post {
                        if (!isAttached || isReleased || playingSrc != currentSrc) return@post
                        try {
                            animView.startPlay(file)
                        } catch (e: Throwable) {
                            onError(mapOf("code" to -2, "message" to "Failed to play VAP asset: ${e.message}"))
                        }
                    }
                }
            } catch (e: OutOfMemoryError) {
                // Clearing playingSrc, but only if it still matches, lets a later applyProps with
                // the same src retry instead of returning early.
                post {
                    if (playingSrc == currentSrc) playingSrc = null
                    try {
                        onError(mapOf("code" to -4, "message" to "Not enough memory to load VAP asset"))
                    } catch (_: Throwable) {
                    }
                }
            } catch (e: Throwable) {
                post {
                    try {
                        // Error codes used here: -1 for a missing file, -2 for load or play
                        // failures, -4 for memory; player failures pass through their own code.
                        onError(mapOf("code" to -2, "message" to "Failed to load VAP asset: ${e.message}"))
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isAttached = true
        isReleased = false
        if (!src.isNullOrEmpty()) {
            // A requested src is already running, so reattaching leaves it alone.
            if (playingSrc != null && animView.isRunning()) {
                return
            }
            // Clearing playingSrc defeats the same-src early return, so applyProps reloads after a
            // detach has released the player.
            playingSrc = null
            applyProps()
        }
    }

    override fun onDetachedFromWindow() {
        isAttached = false
        // Every detach releases the player; a later attach reloads src from scratch.
        release()
        super.onDetachedFromWindow()
    }

    /**
     * May be called repeatedly. It stops playback and makes queued loads and posted callbacks for
     * this view drop out until the next attach clears isReleased.
     */
    fun release() {
        isReleased = true
        playingSrc = null
        try {
            if (animView.isRunning()) animView.stopPlay()
        } catch (_: Throwable) {
        }
    }
}
