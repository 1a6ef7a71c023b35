/*
 * Drives DirectPreviewView against a local PreviewServer that streams the sample file. It checks
 * the onStatus states the view reports and the exact requests the server logs, through leasing,
 * streaming, failures, recovery, layout and orientation. The server is held in a var so a restart
 * can replace it on the same port, and tearDown stops whichever one is current.
 */
package expo.modules.directpreview

import android.content.pm.ActivityInfo
import android.graphics.Rect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DirectPreviewViewTest {
  private var server = serve()
  private lateinit var app: PreviewApp

  @After fun tearDown() { app.view.stop(); server.server.stop(0) }

  private fun start(streamUrl: String = server.url) = PreviewApp(mapOf("streamUrl" to streamUrl)).also { app = it; it.attach() }

  /**
   * The new server binds the old port, so the view's unchanged stream URL reaches it, but it
   * starts with no leased tokens.
   */
  private fun restartServer() = server.server.address.port.let { server.server.stop(0); server = serve(it) }

  @Test fun leasesThenStreamsLiveWithFps() {
    start()
    assertTrue(app.await("live"))
    // A lease with transport=h265 comes first. The token it returns lets the stream request
    // through with 200.
    assertEquals(listOf("GET /preview/v1/session?transport=h265 200", "GET /preview/v1/stream 200"), server.requests)
    val fps = app.events.first { it["state"] == "live" }["fps"] as Double
    // The server sends the sample's 30 pictures about once a second, so roughly 30 fps is
    // expected. 10 to 60 leaves room for timing.
    assertTrue("fps $fps", fps in 10.0..60.0)
  }

  @Test fun aStreamUrlWithoutAPortLeasesOnTheProtocolsDefaultPort() {
    // The server stands behind a proxy for the stream's host, so the request line shows the lease URL.
    System.setProperty("http.proxyHost", "127.0.0.1"); System.setProperty("http.proxyPort", "${server.server.address.port}")
    // The properties are cleared in finally so that later tests in the same JVM connect directly.
    try {
      start("http://preview.local/preview/v1/stream")
      assertTrue(app.await("live"))
      // The lease URL carries :80, http's default port, even though the stream URL names no port.
      assertEquals("GET http://preview.local:80/preview/v1/session?transport=h265 200", server.requests[0])
    } finally { System.clearProperty("http.proxyHost"); System.clearProperty("http.proxyPort") }
  }

  @Test fun renewsTheLeaseWhileStreaming() {
    start()
    // After 13 seconds there should be a second lease but still only the one stream request:
    // renewal does not reopen the stream.
    app.idle(13_000)
    assertEquals(listOf(2, 1), listOf("session", "stream").map { p -> server.requests.count { "/$p" in it } })
  }

  @Test fun anotherHttpStatusFails() {
    start(server.url.replace("/stream", "/other"))
    assertTrue(app.await("failed"))
    // A 404 from the stream is not retried like a 401. It ends in failed with the status in the
    // detail.
    assertEquals("stream error 404", app.events.first { it["state"] == "failed" }["detail"])
  }

  @Test fun aBrokenStreamReconnectsAndARefusedTokenLeasesAgain() {
    start()
    assertTrue(app.await("live"))
    app.events.clear()
    // Stopping the server breaks the open stream. The replacement rejects the old token.
    restartServer()  // it knows no token now
    assertTrue(app.await("live"))
    assertEquals(listOf("reconnecting", "starting", "live"), app.states.distinct())
    // The stream is retried with the old token, refused with 401, leased anew and then opened.
    assertEquals(listOf("GET /preview/v1/stream 401", "GET /preview/v1/session?transport=h265 200", "GET /preview/v1/stream 200"),
      server.requests)
  }

  @Test fun aFailedLeaseStartsAgainWithAGrowingBackoff() {
    server.server.stop(0)
    start()
    // With the server down, each failed lease reports starting again.
    assertTrue(app.idle(5_000) { app.events.size >= 4 })
    assertEquals(listOf("starting"), app.states.distinct())
    val gaps = app.events.zipWithNext { a, b -> b["at"] as Long - a["at"] as Long }
    // For example 400 ms, then more than 600, then more than 900: each wait exceeds the previous
    // one by over half.
    assertTrue("gaps $gaps", gaps[0] >= 400 && gaps[1] > gaps[0] * 3 / 2 && gaps[2] > gaps[1] * 3 / 2)
    restartServer()
    // The longer wait covers a backoff that has grown by the time the server returns.
    assertTrue(app.await("live", 8_000))
  }

  @Test fun noFrameIsStarvedOnce() {
    server.server.stop(0)
    // Text has no start code, so H265Stream never syncs and no picture ever arrives.
    server = serve(file = Files.createTempFile("preview", ".txt").also { Files.writeString(it, "not H.265") })
    start()
    assertFalse(app.idle(7_500) { "starved" in app.states })
    // Together these bound the first starved report to between about 7.5 and 10.5 seconds after
    // starting.
    assertTrue(app.await("starved", 3_000))
    app.idle(2_500)
    // Two and a half more seconds bring no second report.
    assertEquals(1, app.states.count { it == "starved" })
  }

  @Test fun theDecodersFrameSizeIsFittedOrFilled() {
    start()
    // Until the decoder reports, the default 3840x1200 frame is letterboxed.
    assertEquals(Rect(0, 344, 1000, 656), app.frameIn(1000, 1000))
    assertTrue(app.await("live"))
    // The stand-in decoder reports 3840x2160.
    assertEquals(Rect(0, 219, 1000, 781), app.frameIn(1000, 1000))
    app.host.setProp(app.view, "fill", true)
    // Filling uses 1000/2160, giving about 1778x1000, centred from -388 to 1389.
    assertEquals(Rect(-388, 0, 1389, 1000), app.frameIn(1000, 1000))
  }

  @Test fun landscapeWhileAttachedAndStreamingStopsOnDetach() {
    app = PreviewApp(mapOf("streamUrl" to server.url))
    app.activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    app.attach()
    // Attaching requests sensor landscape, and detaching restores the orientation requested
    // before.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.requestedOrientation)
    assertTrue(app.await("live"))
    app.detach()
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.requestedOrientation)
    // After 1.5 seconds for the detach to settle, no event at all may arrive for 2.5 seconds, so
    // neither streaming nor retries go on.
    app.idle(1_500)
    app.events.clear()
    app.idle(2_500)
    assertEquals(emptyList<Any>(), app.events)
  }
}
