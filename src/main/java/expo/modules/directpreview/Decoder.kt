/*
 * Wraps one MediaCodec HEVC decoder that renders onto the given Surface. The constructor
 * configures and starts it, and release stops and frees it. Each feed queues one access unit with
 * a made-up timestamp. It then drains every output that is ready, rendering each one and passing
 * format changes to onSize.
 */
package expo.modules.directpreview

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface

/**
 * Decodes H.265 access units straight onto [surface] and reports each output size to [onSize].
 */
class Decoder(surface: Surface, private val onSize: (Int, Int) -> Unit) {
  // The configured size only sizes the decoder's buffers; the real one comes with the output format.
  private val codec = MediaCodec.createDecoderByType(MIME).apply {
    configure(MediaFormat.createVideoFormat(MIME, 3840, 2160), surface, null, 0)
    start()
  }
  private val info = MediaCodec.BufferInfo()
  /**
   * Timestamps start at 0 and grow by FRAME_US per queued unit, so they are spaced for about 30
   * pictures a second whatever rate the stream really has.
   */
  private var presentationUs = 0L

  /** Queues one access unit and renders what is ready. False when the codec can take no more. */
  fun feed(payload: ByteArray, first: Boolean): Boolean {
    try {
      val index = codec.dequeueInputBuffer(INPUT_WAIT_US)
      // If no input buffer frees up within INPUT_WAIT_US, half a second, the unit is not queued
      // and the caller gets false.
      if (index < 0) return false
      // A payload larger than the buffer makes put throw BufferOverflowException, which the catch
      // turns into false.
      codec.getInputBuffer(index)!!.apply { clear(); put(payload) }
      codec.queueInputBuffer(index, 0, payload.size, presentationUs, if (first) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
      presentationUs += FRAME_US
      while (true) {
        // A timeout of 0 only polls, so the loop renders whatever is ready and returns as soon as
        // nothing is.
        val out = codec.dequeueOutputBuffer(info, 0)
        when {
          out >= 0 -> codec.releaseOutputBuffer(out, true)
          out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> codec.outputFormat.let {
            onSize(it.getInteger(MediaFormat.KEY_WIDTH), it.getInteger(MediaFormat.KEY_HEIGHT))
          }
          // Any other negative code, such as a buffers-changed notice, just loops to the next
          // poll.
          out == MediaCodec.INFO_TRY_AGAIN_LATER -> return true
        }
      }
    } catch (_: Exception) {
      return false
    }
  }

  fun release() {
    // A failing stop is ignored so that release still runs.
    runCatching { codec.stop() }
    codec.release()
  }

  private companion object {
    const val MIME = "video/hevc"
    const val INPUT_WAIT_US = 500_000L
    const val FRAME_US = 33_333L
  }
}
