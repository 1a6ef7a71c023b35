/*
 * Test harness that builds a Robolectric activity and hosts DirectPreviewModule in the stub
 * ModuleHost. It creates the module's view and sets onStatus and the given props on it. Tests then
 * attach or detach the view and run the main looper in real time while the view's own threads
 * work. serve starts the stub server on a file, and url gives that server's stream address.
 */
package expo.modules.directpreview

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.ModuleHost
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import preview.PreviewServer
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Port 0 lets the system pick a free port.
 */
fun serve(port: Int = 0, file: Path = Path.of("src/test/resources/sample.h265")) = PreviewServer(port, file)

val PreviewServer.url get() = "http://127.0.0.1:${server.address.port}/preview/v1/stream"

/** The app's part, as an Expo app renders `<DirectPreview …/>`: the module's view in an activity. */
class PreviewApp(props: Map<String, Any?>) {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val host = ModuleHost(DirectPreviewModule(), AppContext(activity.applicationContext, activity))
  val view = host.createView(activity) as DirectPreviewView
  val surface: View get() = view.getChildAt(0)
  /** Each onStatus event, with the time it came at under "at". */
  val events = CopyOnWriteArrayList<Map<String, Any?>>()
  /**
   * In arrival order, with repeats kept.
   */
  val states get() = events.map { it["state"] }

  init {
    host.setProp(view, "onStatus") { event: Map<String, Any?> ->
      events += event + ("at" to System.currentTimeMillis()); println("onStatus $event")
    }
    // onStatus is set before the other props, so an event sent while one of them is applied is
    // already recorded.
    props.forEach { (name, value) -> host.setProp(view, name, value) }
  }

  fun attach() = activity.setContentView(view)

  fun detach() = (view.parent as ViewGroup).removeView(view)

  /** Runs the UI thread for up to [ms] real milliseconds, until [done]. */
  fun idle(ms: Long, done: () -> Boolean = { false }): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end && !done()) {
      // Each step advances the paused main looper's clock by 20 ms and then sleeps 20 ms of real
      // time, so posted UI work and background threads move on together.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
      Thread.sleep(20)
    }
    // false means the time ran out before done held.
    return done()
  }

  /**
   * A state seen at any time since events was last cleared counts, including before this call.
   */
  fun await(state: String, ms: Long = 5000) = idle(ms) { state in states }

  /** The SurfaceView's frame when the view is laid out at [w] x [h]. */
  fun frameIn(w: Int, h: Int): Rect {
    // Without forceLayout, measure would skip the view when the specs match the last ones, and a
    // changed fill would not show.
    view.forceLayout()
    view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    view.layout(0, 0, w, h)
    return surface.run { Rect(left, top, right, bottom) }
  }
}
