/*
 * Shows an image read from a local path inside an Expo view, decodes it off the main thread and
 * reports the outcome through onLoad or onError. The host sets src and resizeMode, then calls
 * applyProps. That call updates the scale type at once and, when src has changed, queues a load on
 * the shared executor. The worker reads the file, passes it through GapeDecryptor when isGapeFile
 * reports a match, decodes it and posts the result back to the view. Each posted step first checks
 * that currentSrc still equals the src it started with, so a load that finishes after src changed
 * is dropped.
 */
package expo.modules.gappeygape

import expo.modules.kotlin.AppContext

import expo.modules.kotlin.viewevent.EventDispatcher

import expo.modules.kotlin.views.ExpoView
import expo.modules.gappeysvga.GapeDecryptor

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.os.Build
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors

/**
 * One worker thread shared by all views, so loads run one at a time in the order applyProps queued
 * them, and no view leaves a thread of its own behind.
 */
private val executor = Executors.newSingleThreadExecutor()

class GappeyGapeView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    override val shouldUseAndroidLayout = true

    private val onLoad by EventDispatcher<Map<String, Any>>()
    private val onError by EventDispatcher<Map<String, Any>>()

    var src: String? = null
    // Read only by updateScaleType. Any value other than "cover", "stretch" or "center", including
    // null, gives FIT_CENTER.
    var resizeMode: String? = "contain"

    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        adjustViewBounds = true
    }

    // Holds the src of the latest applyProps call that got past the equality check. Worker results
    // are applied only while it still matches.
    private var currentSrc: String? = null

    init {
        addView(imageView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    private fun updateScaleType() {
        imageView.scaleType = when (resizeMode) {
            "cover" -> ImageView.ScaleType.CENTER_CROP
            "stretch" -> ImageView.ScaleType.FIT_XY
            "center" -> ImageView.ScaleType.CENTER_INSIDE
            else -> ImageView.ScaleType.FIT_CENTER
        }
    }

    fun applyProps() {
        updateScaleType()

        val srcForThisCall = src
        // A repeated call with the same src changes nothing but the scale type, so prop updates
        // that leave src alone don't reload. A null src following a null src also returns here.
        if (srcForThisCall == currentSrc) return
        currentSrc = srcForThisCall

        // Null or empty clears the image without raising onLoad or onError. currentSrc was already
        // updated, so any load still running for the old src is discarded when it posts.
        if (srcForThisCall.isNullOrEmpty()) {
            imageView.setImageDrawable(null)
            return
        }

        val actualPath = if (srcForThisCall.startsWith("file://")) {
            android.net.Uri.parse(srcForThisCall).path
                ?: srcForThisCall.removePrefix("file://")
        } else {
            srcForThisCall
        }

        executor.execute {
            try {
                val file = File(actualPath)
                if (!file.exists()) {
                    post {
                        if (currentSrc != srcForThisCall) return@post
                        onError(mapOf(
                            "message" to "File does not exist: $actualPath"
                        ))
                    }
                    return@execute
                }
                val rawBytes = file.readBytes()
                val bytes = if (GapeDecryptor.isGapeFile(file)) {
                    GapeDecryptor.decrypt(rawBytes)
                } else {
                    rawBytes
                }

                // ImageDecoder exists from API 28 and can return an animated Drawable. If it
                // throws, or on older devices, decoding falls back to BitmapFactory, which yields
                // a still bitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        val source = android.graphics.ImageDecoder.createSource(ByteBuffer.wrap(bytes))
                        val drawable = android.graphics.ImageDecoder.decodeDrawable(source)
                        post {
                            if (currentSrc != srcForThisCall) return@post
                            imageView.setImageDrawable(drawable)
                            // An animated drawable does not play until start is called.
                            if (drawable is Animatable) {
                                drawable.start()
                            }
                            onLoad(mapOf())
                        }
                        return@execute
                    } catch (_: Throwable) {
                        // ImageDecoder failed — fall through to BitmapFactory
                    }
                }

                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                // decodeByteArray returns null instead of throwing when the bytes are not an image
                // format it can read.
                if (bitmap == null) {
                    post {
                        if (currentSrc != srcForThisCall) return@post
                        onError(mapOf(
                            "message" to "Failed to decode bitmap from bytes (${bytes.size} bytes)"
                        ))
                    }
                    return@execute
                }
                post {
                    if (currentSrc != srcForThisCall) return@post
                    imageView.setImageBitmap(bitmap)
                    onLoad(mapOf())
                }
            } catch (e: Exception) {
                // Catches failures from reading or decrypting the file and reports the exception
                // message, or the fallback text when the message is null.
                post {
                    if (currentSrc != srcForThisCall) return@post
                    onError(mapOf(
                        "message" to (e.message ?: "Decryption or rendering error")
                    ))
                }
            }
        }
    }
}
