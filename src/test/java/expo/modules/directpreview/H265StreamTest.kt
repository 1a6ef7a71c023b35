/*
 * Checks that H265Stream splits the sample into its pictures. split reads every unit and lists the
 * NAL types it finds after three-byte start codes. It also asserts that next keeps returning null
 * at the end.
 */
package expo.modules.directpreview

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.Path

class H265StreamTest {
  /** Each unit's NAL types. */
  private fun split(bytes: ByteArray) = H265Stream(ByteArrayInputStream(bytes)).let { s ->
    generateSequence { s.next()?.payload }.map { p -> (3 until p.size).filter { p.copyOfRange(it - 3, it).contentEquals(START) }
      .map { (p[it].toInt() shr 1) and 0x3f } }.toList().also { assertNull(s.next()) }
  }

  private val START = byteArrayOf(0, 0, 1)

  @Test fun splitsTheSampleIntoItsPictures() {
    val sample = Files.readAllBytes(Path.of("src/test/resources/sample.h265"))
    // Bytes before the first start code are dropped.
    val units = split(byteArrayOf(7, 0, 1) + sample)
    // A single zero before the 1 keeps 7, 0, 1 from being a start code. The first unit gathers
    // VPS, SPS, PPS and prefix SEI ahead of its type-20 slice, and the 29 units after it hold one
    // type-1 slice each.
    assertEquals(listOf(listOf(32, 33, 34, 39, 20)) + List(29) { listOf(1) }, units)
  }
}
