/*
 * Checks under Robolectric that, once the connectivity callback reports a direct network, both the
 * lease request and the stream are opened through that network. The test network logs each path it
 * opens and then opens it normally, so traffic still reaches the local server.
 */
package expo.modules.directpreview

import android.net.Network
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowConnectivityManager
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class DirectNetworkTest {
  /**
   * Each test gets its own server on a free port. tearDown stops both the view and the server.
   */
  private val server = serve()
  private lateinit var app: PreviewApp

  @After fun tearDown() { app.view.stop(); server.server.stop(0) }

  @Test fun leaseAndStreamGoThroughTheDirectNetworkWhileItIsUp() {
    app = PreviewApp(mapOf("streamUrl" to server.url))
    // single() also asserts that exactly one callback was registered, the one from the module's
    // OnCreate when PreviewApp built its host.
    val callback = ShadowConnectivityManager().networkCallbacks.single()
    val opened = CopyOnWriteArrayList<String>()
    // Networks compare by id, so Network(8) further down is a different network from this one.
    val direct = object : Network(7) {
      override fun openConnection(url: URL) = url.openConnection().also { opened += url.path }
    }
    callback.onAvailable(direct)
    assertSame(direct, DirectNetwork.Active.network)
    app.attach()
    assertTrue(app.await("live"))
    // Lease first, then stream, each through the direct network's openConnection.
    assertEquals(listOf("/preview/v1/session", "/preview/v1/stream"), opened)
    // Only the loss of that network clears it.
    callback.onLost(Network(8))
    assertSame(direct, DirectNetwork.Active.network)
    callback.onLost(direct)
    assertNull(DirectNetwork.Active.network)
  }
}
