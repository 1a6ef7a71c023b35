/*
 * Builds the module through the stub host with every prop set. It then checks the definition's
 * name and the fill layout before any frame, and that the first status after attaching is
 * reconnecting.
 */
package expo.modules.directpreview

import android.graphics.Rect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DirectPreviewModuleTest {
  @Test fun hostCreatesTheViewAndItsPropsReachIt() {
    // Nothing listens there: with a token given, the stream itself is tried first, and fails.
    val url = serve().also { it.server.stop(0) }.url
    val app = PreviewApp(mapOf("streamUrl" to url, "token" to "given", "fill" to true))
    assertEquals("DirectPreview", app.host.definition.name)
    // fill: the default 3840x1200 frame covers the view.
    assertEquals(Rect(-1100, 0, 2100, 1000), app.frameIn(1000, 1000))
    app.attach()
    assertTrue(app.await("reconnecting"))
    assertEquals("reconnecting", app.states.first())
    app.view.stop()
  }
}
