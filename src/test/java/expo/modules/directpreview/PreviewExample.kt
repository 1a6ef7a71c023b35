/*
 * Runs the harness against a real preview server named by the system properties preview.url,
 * preview.token, preview.fill and preview.seconds (default 15). It prints the log, the requested
 * orientation while attached and after removal, and the SurfaceView's frame, for a person to read.
 */
package expo.modules.directpreview

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The README's example, run only when named: the app's part against a running preview server. */
@RunWith(RobolectricTestRunner::class)
class PreviewExample {
  @Test fun run() {
    ShadowLog.stream = System.out
    val app = PreviewApp(mapOf("streamUrl" to System.getProperty("preview.url"), "token" to System.getProperty("preview.token"),
      "fill" to (System.getProperty("preview.fill") == "true")))
    app.attach()
    println("requested orientation while attached: ${app.activity.requestedOrientation}")
    app.idle(System.getProperty("preview.seconds", "15").toLong() * 1000)
    app.surface.run { println("SurfaceView frame: $left, $top, $right, $bottom") }
    app.detach()
    println("requested orientation after removal: ${app.activity.requestedOrientation}")
    app.idle(1000)
  }
}
