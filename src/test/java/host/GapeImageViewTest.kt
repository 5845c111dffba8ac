/*
 * Tests GappeyGapeView through Host. Plain and GAPE-encrypted PNG files load into its ImageView
 * child, and missing files or undecodable bytes send onError. resizeMode maps to image scale
 * types, and a src that is replaced or cleared drops its pending result. The PNG is a 4 by 3
 * bitmap compressed in the test. view() and image() find the mounted view under the content root
 * and its first child.
 */
package host

import android.view.ViewGroup
import android.widget.ImageView
import expo.modules.gappeygape.GappeyGapeView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** GappeyGape's image view, mounted by the example host. */
@RunWith(RobolectricTestRunner::class)
class GapeImageViewTest {
  private val lines = mutableListOf<String>()
  private val host = Host { lines += it }

  private fun run(vararg script: String) = script.forEach(host::line)

  private fun file(bytes: ByteArray) = File.createTempFile("image", ".png").apply { writeBytes(bytes); deleteOnExit() }.path

  private val png = file(
    android.graphics.Bitmap.createBitmap(4, 3, android.graphics.Bitmap.Config.ARGB_8888).let { bitmap ->
      java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    },
  )

  private fun view() = host.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as GappeyGapeView

  private fun image() = view().getChildAt(0) as ImageView

  @Test
  fun plainAndEncryptedImagesLoadIntoTheView() {
    val key = GapeFiles.key()
    val encrypted = file(GapeFiles.mode0(key, "img", File(png).readBytes()))
    run("""GappeyGape.setDecryptionKey("img", "${GapeFiles.hex(key)}")""",
      """host.mount("GappeyGape", {"src": "$png"})""", "host.wait(200)")
    // An intrinsic width of 4 shows that the decoded PNG itself is displayed.
    assertEquals(4, image().drawable.intrinsicWidth)
    run("""host.props("GappeyGape", {"src": "file://$encrypted"})""", "host.wait(200)")
    // drop(1) skips the line that prints setDecryptionKey's result.
    assertEquals(listOf("event GappeyGape.view.onLoad {}", "event GappeyGape.view.onLoad {}"), lines.drop(1))
    assertNotNull(image().drawable)
  }

  @Test
  fun missingFilesAndUndecodableBytesGiveOnError() {
    run("""host.mount("GappeyGape", {"src": "/no/such.png"})""", "host.wait(200)",
      """host.props("GappeyGape", {"src": "${file("not an image".toByteArray())}"})""", "host.wait(200)")
    assertEquals(
      listOf(
        """event GappeyGape.view.onError {"message":"File does not exist: \/no\/such.png"}""",
        """event GappeyGape.view.onError {"message":"Failed to decode bitmap from bytes (12 bytes)"}""",
      ),
      lines,
    )
  }

  @Test
  fun resizeModeSetsTheScaleType() {
    // Mounts with no src, so the props lines that follow change only resizeMode.
    run("""host.mount("GappeyGape", {})""")
    for ((mode, type) in listOf("cover" to ImageView.ScaleType.CENTER_CROP, "stretch" to ImageView.ScaleType.FIT_XY,
      "center" to ImageView.ScaleType.CENTER_INSIDE, "contain" to ImageView.ScaleType.FIT_CENTER)) {
      run("""host.props("GappeyGape", {"resizeMode": "$mode"})""")
      assertEquals(type, image().scaleType)
    }
  }

  @Test
  fun aNewSrcDropsTheStaleLoad() {
    run("""host.mount("GappeyGape", {})""")
    // Two src updates in one UI pass: the first load's result is stale when it arrives.
    view().apply { src = png; applyProps(); src = "/no/such.png"; applyProps() }
    // The wait lets both queued loads finish before anything is checked.
    run("host.wait(300)")
    assertEquals(listOf("""event GappeyGape.view.onError {"message":"File does not exist: \/no\/such.png"}"""), lines)
    // No drawable is set, because the png load was superseded.
    assertEquals(null, image().drawable)
    // Errors for a src that was replaced or cleared meanwhile are dropped as well.
    lines.clear()
    view().apply { src = "/no/other.png"; applyProps(); src = null; applyProps() }
    view().apply { src = file("not an image".toByteArray()); applyProps(); src = png; applyProps() }
    run("host.wait(300)")
    // Only the last png load reports; the not-found error for /no/other.png and the decode error
    // are both dropped.
    assertEquals(listOf("event GappeyGape.view.onLoad {}"), lines)
  }

  @Test
  fun viewsShareOneWorkerThread() {
    // Counts live threads whose names start with pool-, as standard executor threads are named.
    fun workers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("pool-") }
    val before = workers()
    repeat(3) { run("""host.mount("GappeyGape", {"src": "$png"})""", "host.wait(100)", """host.unmount("GappeyGape")""") }
    // Three mount and unmount rounds add at most one such thread.
    assertTrue(workers() - before <= 1)
  }
}
