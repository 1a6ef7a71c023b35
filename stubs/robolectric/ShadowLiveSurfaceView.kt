// Stand-in, under Robolectric, for the window system's part of a SurfaceView: on attach its holder gets a
// valid Surface and surfaceCreated fires; on detach surfaceDestroyed fires and the Surface is released.
// robolectric.properties installs it.
package stubs

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(SurfaceView::class)
class ShadowLiveSurfaceView : ShadowSurfaceView() {
  @RealObject private lateinit var view: SurfaceView
  @Volatile private var live: Surface? = null
  private val liveHolder = object : FakeSurfaceHolder() {
    override fun getSurface() = live
  }

  @Implementation override fun getHolder(): SurfaceHolder = liveHolder

  @Implementation override fun onAttachedToWindow() {
    live = Surface(SurfaceTexture(0))
    // Only surfaceCreated fires here. On a device, SurfaceView follows it with at least one
    // surfaceChanged carrying the surface's format and size.
    liveHolder.callbacks.forEach { it.surfaceCreated(liveHolder) }
  }

  @Implementation protected fun onDetachedFromWindow() {
    liveHolder.callbacks.forEach { it.surfaceDestroyed(liveHolder) }
    live?.release()
    reflector(Real::class.java, view).onDetachedFromWindow()
  }

  @ForType(SurfaceView::class)
  private interface Real {
    @Direct fun onDetachedFromWindow()
  }
}
