/*
 * Mounts the PAG, SVGA and VAP views through Host script lines and compares the event lines that
 * Host prints into lines. Each test gets its own Host. The test files are temp files: a short PAG
 * header, a deflated SVGA payload, an MP4 ftyp box, and bytes that are none of these. The tests
 * cover single and looping play, autoPlay off, clearsAfterStop, GAPE-encrypted sources, error
 * codes for missing or undecodable files, and a src that is replaced before its load ends.
 */
package host

import android.view.ViewGroup
import android.widget.ImageView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PAG, SVGA and VAP views, mounted by the example host as a script would. */
@RunWith(RobolectricTestRunner::class)
class AnimationViewsTest {
  private val lines = mutableListOf<String>()
  private val host = Host { lines += it }

  private fun run(vararg script: String) = script.forEach(host::line)

  private fun file(suffix: String, bytes: ByteArray) =
    File.createTempFile("anim", suffix).apply { writeBytes(bytes); deleteOnExit() }.path

  private val pag = file(".pag", "PAG\u0001composition".toByteArray())
  private val svga = file(".svga", java.util.zip.Deflater().run {
    setInput("movie".toByteArray()); finish(); ByteArray(64).let { it.copyOf(deflate(it)) }
  })
  private val mp4 = file(".mp4", byteArrayOf(0, 0, 0, 24) + "ftypisom".toByteArray())
  private val garbage = file(".bin", "not an animation".toByteArray())

  /**
   * One play shows as exactly these two events, in this order.
   */
  private fun played(module: String) = listOf("event $module.view.onStart {}", "event $module.view.onComplete {}")

  @Test
  fun pagPlaysOnceAndReloadsWhenMountedAgain() {
    // The second mount gives no loop or autoPlay, yet it plays once more, so a mount with those
    // props absent plays once.
    run("""host.mount("GappeyPag", {"src": "$pag", "loop": false, "autoPlay": true})""", "host.wait(400)",
      """host.unmount("GappeyPag")""",
      """host.mount("GappeyPag", {"src": "$pag"})""", "host.wait(400)")
    assertEquals(played("GappeyPag") + played("GappeyPag"), lines)
  }

  /**
   * Takes the first child of the content root, which is the SVGA view, and then its first child,
   * the image it draws into.
   */
  private fun svgaImage() = (host.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView

  @Test
  fun svgaPlaysOnceAndClearsAfterStopOnlyWhenAsked() {
    run("""host.mount("GappeySvga", {"src": "$svga", "loop": false, "autoPlay": true, "clearsAfterStop": true})""", "host.wait(400)")
    assertEquals(played("GappeySvga"), lines)
    // With clearsAfterStop on, no drawable is left once play ends; the remount with it off keeps
    // one.
    assertNull(svgaImage().drawable)
    run("""host.unmount("GappeySvga")""", """host.mount("GappeySvga", {"src": "$svga", "clearsAfterStop": false})""", "host.wait(400)")
    assertNotNull(svgaImage().drawable)
  }

  @Test
  fun vapPlaysOnce() {
    run("""host.mount("GappeyVap", {"src": "$mp4", "loop": false, "muted": true, "resizeMode": "cover"})""", "host.wait(400)")
    assertEquals(played("GappeyVap"), lines)
  }

  @Test
  fun encryptedFilesPlayAfterTheirKey() {
    val key = GapeFiles.key()
    val pagGape = file(".pag", GapeFiles.mode0(key, "k1", File(pag).readBytes()))
    val vapGape = file(".mp4", GapeFiles.mode0(key, "k1", File(mp4).readBytes()))
    run("""GappeyPag.setDecryptionKey("k1", "${GapeFiles.hex(key)}")""",
      """GappeyVap.setDecryptionKey("k1", "${GapeFiles.hex(key)}")""",
      """host.mount("GappeyPag", {"src": "$pagGape"})""",
      """host.mount("GappeyVap", {"src": "$vapGape"})""", "host.wait(400)")
    // Compared as a set of onComplete lines only, so the order in which the two views finish does
    // not matter.
    assertEquals(setOf("event GappeyPag.view.onComplete {}", "event GappeyVap.view.onComplete {}"),
      lines.filter { it.endsWith("onComplete {}") }.toSet())
  }

  @Test
  fun anSvgaThatFailedForWantOfItsKeyLoadsOnceTheKeyIsSet() {
    val key = GapeFiles.key()
    val svgaGape = file(".svga", GapeFiles.mode0(key, "sv9", File(svga).readBytes()))
    run("""host.mount("GappeySvga", {"src": "$svgaGape"})""", "host.wait(200)")
    // Without the key, the load fails with code -3, and the message names the missing kid.
    assertEquals(listOf("""event GappeySvga.view.onError {"code":-3,"message":"Missing key for kid: sv9"}"""), lines)
    lines.clear()
    run("""GappeySvga.setDecryptionKey("sv9", "${GapeFiles.hex(key)}")""", """host.props("GappeySvga", {"src": "$svgaGape"})""", "host.wait(400)")
    // drop(1) skips the line that prints setDecryptionKey's result; setting the same src again
    // then loads and plays.
    assertEquals(played("GappeySvga"), lines.drop(1))
  }

  @Test
  fun loopingViewsNeverCompleteAndAutoPlayOffPlaysNothing() {
    run("""host.mount("GappeyPag", {"src": "$pag", "loop": true})""",
      """host.mount("GappeySvga", {"src": "$svga", "loop": true})""",
      """host.mount("GappeyVap", {"src": "$mp4", "loop": true})""", "host.wait(700)")
    // Each looping view starts once and none of them completes within 700 ms.
    assertEquals(3, lines.count { it.endsWith("onStart {}") })
    assertTrue(lines.none { it.contains("onComplete") })
    lines.clear()
    run("""host.unmount("GappeyPag")""", """host.mount("GappeyPag", {"src": "$pag", "autoPlay": false})""", "host.wait(300)")
    // With autoPlay off, a fresh mount sends no events at all.
    assertEquals(emptyList<String>(), lines)
  }

  @Test
  fun missingAndUndecodableFilesGiveErrors() {
    run("""host.mount("GappeyPag", {"src": "/no/such.pag"})""",
      """host.mount("GappeySvga", {"src": "$garbage"})""",
      """host.mount("GappeyVap", {"src": "$garbage"})""", "host.wait(100)",
      """host.props("GappeyPag", {"src": "$garbage"})""", "host.wait(100)")
    // Compared as a set. JSON escapes '/' as '\/', hence the replace on the temp path. A missing
    // file gives code -1 and bad bytes give -2 for PAG and SVGA.
    assertEquals(
      setOf(
        """event GappeyPag.view.onError {"code":-1,"message":"PAG file not found: \/no\/such.pag"}""",
        """event GappeySvga.view.onError {"code":-2,"message":"Failed to decode SVGA: ${garbage.replace("/", "\\/")}"}""",
        """event GappeyVap.view.onError {"code":10001,"message":"not an MP4 file"}""",
        """event GappeyPag.view.onError {"code":-2,"message":"Failed to decode PAG file: ${garbage.replace("/", "\\/")}"}""",
      ),
      lines.toSet(),
    )
  }

  @Test
  fun newSrcReplacesTheOldAndItsLoadIsDropped() {
    // The new src arrives before the first load has finished, so only its not-found error is
    // reported and the old file never completes.
    run("""host.mount("GappeySvga", {"src": "$svga"})""", """host.props("GappeySvga", {"src": "/no/such.svga"})""", "host.wait(400)")
    assertEquals("""event GappeySvga.view.onError {"code":-1,"message":"SVGA file not found: \/no\/such.svga"}""", lines.last())
    assertTrue(lines.none { it.contains("onComplete") })
  }
}
