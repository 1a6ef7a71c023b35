/*
 * Shows a live H.265 stream from an HTTP preview server as an Expo native view, decoding frames
 * straight onto a child SurfaceView. Setting a stream URL also derives a session URL for leases.
 * Once both the URL and the surface exist, startWorker launches two threads sharing the volatile
 * fields and atomic flags. The worker leases a token and reconnects stream() with backoff. The
 * keeper renews the lease and reports starvation. Clearing the running flag stops both threads,
 * and decoded frame sizes drive onLayout's fit-or-fill placement.
 */
package expo.modules.directpreview

import android.content.Context
import android.content.pm.ActivityInfo
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pulls H.265 from the preview server and decodes it straight onto a
 * [SurfaceView], with no WebView / no JS in the video path.
 *
 * Lease requests and streaming both go through the network provided by
 * [DirectNetwork] when one is set, otherwise through the default route.
 */
class DirectPreviewView(context: Context, appContext: AppContext) :
    ExpoView(context, appContext), SurfaceHolder.Callback {

  /**
   * This is the only child view. onMeasure gives it the full view size, and onLayout then sets its
   * real bounds from the frame aspect.
   */
  private val surfaceView: SurfaceView = SurfaceView(context).apply {
    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    addView(this)
  }

  // Status events: { state: starting|live|reconnecting|failed|starved, detail, fps }
  private val onStatus by MapEventDispatcher()

  @Volatile private var streamUrl: String? = null
  @Volatile private var sessionUrl: String? = null
  @Volatile private var surfaceReady = false
  @Volatile private var fillScreen = false

  private val running = AtomicBoolean(false)
  @Volatile private var worker: Thread? = null
  @Volatile private var keeper: Thread? = null
  /**
   * An empty token means no lease is held. stream() clears it on 401/503 so that a new lease is
   * taken.
   */
  @Volatile private var token = ""
  /**
   * Holds the time of the last lease claim or success in milliseconds. keep() renews once
   * RENEW_AFTER_MS has passed since then.
   */
  @Volatile private var leaseAt = 0L
  /**
   * Lets only one keep() renewal run at a time.
   */
  private val leaseBusy = AtomicBoolean(false)
  @Volatile private var workerStartedAt = 0L
  @Volatile private var everDelivered = false
  private val starvedReported = AtomicBoolean(false)
  /**
   * These defaults (aspect 3.2) apply until the decoder reports the real frame size.
   */
  @Volatile private var frameWidth: Int = 3840
  @Volatile private var frameHeight: Int = 1200

  /**
   * Holds the orientation requested before takeLandscape. Null means there is nothing to restore.
   */
  private var priorOrientation: Int? = null

  init { surfaceView.holder.addCallback(this) }

  private fun takeLandscape() {
    val activity = appContext.currentActivity ?: return
    // Only the first call records the orientation, so a second attach does not save landscape as
    // the orientation to restore.
    if (priorOrientation == null) priorOrientation = activity.requestedOrientation
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    Log.i(TAG, "orientation -> landscape")
  }

  private fun releaseOrientation() {
    val activity = appContext.currentActivity ?: return
    priorOrientation?.let {
      activity.requestedOrientation = it
      Log.i(TAG, "orientation restored")
    }
    priorOrientation = null
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    takeLandscape()
  }

  fun setStreamUrl(url: String?) {
    Log.i(TAG, "setStreamUrl ${url ?: "null"}")
    // A blank URL is treated like null and stops streaming.
    streamUrl = url?.ifBlank { null }
    sessionUrl = streamUrl?.let { s ->
      runCatching {
        val u = URL(s)
        "${u.protocol}://${u.host}:${if (u.port == -1) u.defaultPort else u.port}$SESSION_PATH"
      }.getOrNull()
    }
    // This does nothing until the surface exists. surfaceCreated calls startWorker again.
    if (streamUrl != null) startWorker() else stop()
  }

  fun setFill(fill: Boolean) {
    if (fillScreen == fill) return
    fillScreen = fill
    // The relayout is posted so that onLayout runs again on the UI thread with the new mode.
    post { requestLayout() }
  }

  fun setToken(previewToken: String?) {
    // The next stream connection sends this value. leaseAt is left unchanged.
    token = previewToken ?: ""
  }

  override fun surfaceCreated(holder: SurfaceHolder) {
    Log.i(TAG, "surfaceCreated")
    surfaceReady = true
    startWorker()
  }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

  override fun surfaceDestroyed(holder: SurfaceHolder) {
    surfaceReady = false
    // This only clears the flag. The read loop notices it after the next frame or a read timeout.
    running.set(false)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    releaseOrientation()
    stop()
  }

  fun stop() {
    running.set(false)
    // The interrupts wake the threads from their sleeps so they exit promptly.
    worker?.interrupt(); worker = null
    keeper?.interrupt(); keeper = null
  }

  private fun startWorker() {
    if (!surfaceReady || streamUrl == null) {
      Log.i(TAG, "startWorker skipped surfaceReady=$surfaceReady url=${streamUrl != null}")
      return
    }
    // The compare-and-set stops a second worker and keeper pair from starting while one is
    // running.
    if (!running.compareAndSet(false, true)) return
    everDelivered = false
    starvedReported.set(false)
    workerStartedAt = System.currentTimeMillis()
    worker = Thread {
      // Clearing running when loop() ends lets a later startWorker launch fresh threads, and it
      // also ends keep().
      try { loop() } finally { running.set(false) }
    }.also { it.start() }
    // Lease refresh + starvation watchdog outlive a single TCP stream.
    keeper = Thread { keep() }.also { it.start() }
  }

  private fun keep() {
    while (running.get()) {
      val now = System.currentTimeMillis()
      if (token.isNotEmpty() && now - leaseAt > RENEW_AFTER_MS &&
          leaseBusy.compareAndSet(false, true)) {
        try {
          // Claim before acquiring so we do not retry on stale expiry.
          leaseAt = now
          acquireLease()
        } finally {
          leaseBusy.set(false)
        }
      }
      // Starvation is reported at most once per startWorker, and only if no frame has been decoded
      // yet.
      if (!everDelivered && now - workerStartedAt > STARVED_AFTER_MS &&
          starvedReported.compareAndSet(false, true)) {
        Log.i(TAG, "starved: no frame after ${now - workerStartedAt} ms")
        status("starved", detail = "no frame after 8 s")
      }
      // An interrupt from stop() ends the keeper.
      try { Thread.sleep(KEEPER_TICK_MS) } catch (_: InterruptedException) { break }
    }
  }

  private fun status(state: String, detail: String = "", fps: Double = 0.0) {
    onStatus(mapOf("state" to state, "detail" to detail, "fps" to fps))
  }

  private fun loop() {
    // Failures double the backoff up to a 6000 ms cap: 400, 800, 1600, 3200, 6000.
    var backoff = 400L
    while (running.get()) {
      val url = streamUrl ?: break
      // Lazy first lease only here; in-stream renewal lives in keep().
      if (token.isEmpty()) {
        if (!acquireLease()) {
          status("starting"); runCatching { Thread.sleep(backoff) }; backoff = (backoff * 2).coerceAtMost(6000); continue
        }
      }
      val bytesFlowed = stream(url)
      if (!running.get()) break
      status("reconnecting")
      // A connection that decoded frames resets the delay to 400 ms. One that decoded none keeps
      // doubling it.
      backoff = if (bytesFlowed) 400L else (backoff * 2).coerceAtMost(6000)
      runCatching { Thread.sleep(backoff) }
    }
  }

  private fun open(url: String): HttpURLConnection {
    val net = DirectNetwork.Active.network
    val u = URL(url)
    // When DirectNetwork supplies a network, the connection is bound to it. Otherwise the default
    // route is used.
    val c = if (net != null) net.openConnection(u) else u.openConnection()
    Log.i(TAG, "open $url viaNetwork=${net != null}")
    return c as HttpURLConnection
  }

  /** Requests a lease from the session URL; stores the token. True when a token is held. */
  private fun acquireLease(): Boolean {
    val url = sessionUrl ?: return false
    var conn: HttpURLConnection? = null
    return try {
      conn = open(url)
      conn.connectTimeout = 5000
      conn.readTimeout = 30000
      // This early return still runs the finally block, so the connection is disconnected.
      if (conn.responseCode != 200) return false
      val body = conn.inputStream.bufferedReader().readText()
      // The regex takes the first "token" string value from the body. An empty match keeps any
      // existing token, so the result can still be true.
      val found = Regex("\"token\"\\s*:\\s*\"([^\"]*)\"").find(body)
        ?.groupValues?.getOrNull(1).orEmpty()
      if (found.isNotEmpty()) { token = found; leaseAt = System.currentTimeMillis() }
      Log.i(TAG, "lease acquired=${token.isNotEmpty()}")
      token.isNotEmpty()
    } catch (e: Exception) {
      Log.i(TAG, "lease failed: $e")
      false
    } finally { runCatching { conn?.disconnect() } }
  }

  private fun stream(url: String): Boolean {
    val surface = surfaceView.holder.surface
    if (surface == null || !surface.isValid) return false
    // The size callback stores the new frame size and posts a relayout so the aspect follows the
    // stream.
    val decoder = Decoder(surface) { w, h ->
      frameWidth = w; frameHeight = h
      post { requestLayout() }
    }
    var bytesFlowed = false
    var conn: HttpURLConnection? = null
    var wire: H265Stream? = null
    try {
      conn = open(url)
      conn.connectTimeout = 5000
      conn.readTimeout = 15000
      if (token.isNotEmpty()) conn.setRequestProperty("X-Preview-Token", token)
      when (conn.responseCode) {
        200 -> {}
        // With the token cleared, loop() leases before the next attempt. The false return makes
        // its backoff grow.
        401, 503 -> { token = ""; leaseAt = 0 /* keeper re-leases */; status("starting"); return false }
        else -> { status("failed", detail = "stream error ${conn.responseCode}"); return false }
      }
      wire = H265Stream(conn.inputStream)
      var frames = 0
      var windowStart = System.currentTimeMillis()
      var first = true          // true only for the first access unit of this connection
      while (running.get()) {
        val frame = wire.next() ?: break
        // If the decoder rejects a frame, this connection ends and loop() reconnects.
        if (!decoder.feed(frame.payload, first)) break
        first = false
        bytesFlowed = true
        everDelivered = true
        frames++
        val now = System.currentTimeMillis()
        // fps is measured over windows of just over a second. For example, 31 frames in 1020 ms
        // gives about 30.4.
        if (now - windowStart > 1000) {
          status("live", fps = frames * 1000.0 / (now - windowStart))
          frames = 0; windowStart = now
        }
      }
    } catch (_: Exception) { /* cable pulled / server gone */ } finally {
      // Each connection gets its own decoder, so it is released here and rebuilt on reconnect.
      decoder.release(); runCatching { wire?.close() }; runCatching { conn?.disconnect() }
    }
    return bytesFlowed
  }

  // Letterbox: keep the frame's aspect, bound by the container either way.
  // fit (default): whole frame shows → letter/pillarboxed.
  // fill: frame covers the container, cropping any extra.
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    surfaceView.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
    )
    // The measured size is the full spec size. The surface's real bounds come from onLayout.
    setMeasuredDimension(w, h)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    val w = r - l
    val h = b - t
    // A zero-sized layout is skipped so the aspect math never works on empty bounds.
    if (w <= 0 || h <= 0) return
    val aspect = frameWidth.toDouble() / frameHeight
    val byWidthH = (w / aspect).toInt()
    // Take w=2000, h=1000, aspect 3.2, so byWidthH=625. In fit mode 625 is not above 1000, so the
    // surface is 2000x625 with top 187. In fill mode 625 is below 1000, so it is 3200x1000 with
    // left -600 and the sides cropped.
    val (cw, ch) = if (if (fillScreen) byWidthH < h else byWidthH > h) {
      (h * aspect).toInt() to h
    } else w to byWidthH
    val left = (w - cw) / 2
    val top = (h - ch) / 2
    surfaceView.layout(left, top, left + cw, top + ch)
  }

  private companion object {
    const val TAG = "DirectPreview"
    const val SESSION_PATH = "/preview/v1/session?transport=h265"
    const val RENEW_AFTER_MS = 10_000L
    const val KEEPER_TICK_MS = 2_000L
    /**
     * This value must stay in step with the "8 s" text in keep()'s starved event.
     */
    const val STARVED_AFTER_MS = 8_000L
  }
}
