// Stand-in, under Robolectric, for the device's HEVC decoder: the application that robolectric.properties
// names registers Robolectric's MediaCodec shadow for video/hevc, with buffers that hold a whole picture.
// It passes each unit through and draws nothing; its output format echoes the configured one.
package stubs

import android.app.Application
import org.robolectric.shadows.ShadowMediaCodec

class DeviceApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    ShadowMediaCodec.addDecoder("video/hevc", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { i, o -> o.put(i) })
  }
}
