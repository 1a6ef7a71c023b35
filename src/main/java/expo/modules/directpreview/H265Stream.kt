/*
 * Reads an Annex-B byte stream as NAL units with readNal and groups them into access units with
 * next. A NAL that begins the following unit waits in pending and opens the next call's unit. Each
 * NAL is written back behind a four-byte start code, whatever length its own start code had.
 * synced and pending carry over between calls, so one instance follows one input from start to
 * end.
 */
package expo.modules.directpreview

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Splits an Annex-B H.265 byte stream into access units, each handed on with its start codes so the
 * decoder gets it as it came.
 */
class H265Stream(input: InputStream) {
  class Frame(val payload: ByteArray)

  private val input = BufferedInputStream(input)
  private var synced = false      // a start code was seen; bytes before the first one are dropped
  private var pending: ByteArray? = null

  /** The next access unit, or null at the end of the input. */
  fun next(): Frame? {
    val unit = ByteArrayOutputStream()
    var hasPicture = false
    while (true) {
      // pending goes first. When both it and the input are exhausted the loop ends.
      val nal = pending ?: readNal() ?: break
      pending = null
      // The type is bits 1 to 6 of the first header byte: 0x40 gives 32 (VPS) and 0x02 gives 1.
      val type = (nal[0].toInt() shr 1) and 0x3f
      val vcl = type < 32
      // A unit that holds a picture ends where the next one's AUD, parameter sets, prefix SEI or
      // first slice begins.
      if (hasPicture && (type in NEW_UNIT_TYPES || vcl && nal.size > 2 && nal[2].toInt() and 0x80 != 0)) {
        pending = nal
        break
      }
      unit.write(START_CODE); unit.write(nal)
      if (vcl) hasPicture = true
    }
    // The last unit is returned even without a slice. Only an empty read gives null.
    return if (unit.size() > 0) Frame(unit.toByteArray()) else null
  }

  /** The next NAL unit without its start code, or null at the end of the input. */
  private fun readNal(): ByteArray? {
    val nal = ByteArrayOutputStream()
    var zeros = 0
    while (true) {
      val b = input.read()
      if (b < 0) break
      // Zeros are counted and written back only when a byte other than a start code's 1 follows.
      // That way 00 00 03 emulation bytes pass through intact. In AA 00 00 00 01 BB, the NAL AA
      // ends with no trailing zeros.
      if (b == 0) { zeros++; continue }
      if (b == 1 && zeros >= 2) {
        // A start code with nothing gathered yet, the first one or one directly after another,
        // only sets synced.
        if (nal.size() > 0) return nal.toByteArray()
        synced = true
      } else if (synced) {
        repeat(zeros) { nal.write(0) }
        nal.write(b)
      }
      zeros = 0
    }
    return if (nal.size() > 0) nal.toByteArray() else null
  }

  fun close() = input.close()

  private companion object {
    val START_CODE = byteArrayOf(0, 0, 0, 1)
    // AUD, VPS, SPS, PPS, prefix SEI
    val NEW_UNIT_TYPES = setOf(35, 32, 33, 34, 39)
  }
}
