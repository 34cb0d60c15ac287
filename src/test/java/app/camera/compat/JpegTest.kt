/*
 * Checks CompatWrapper.process, which turns a JpegRequest into a new ProcessedImage holding JPEG
 * bytes. JPEG and JPEG_R input is copied from its single plane, trimmed only when the device quirk
 * is present, with its metadata kept. YUV_420_888 input is encoded from its crop, so size, crop
 * and transform move to the cropped frame and new Exif is built.
 */
package app.camera.compat

import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.util.Size
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camera.QuirkSet
import exif.ExifData
import H.ArrayImage
import H.ArrayPlane
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pipeline.JpegRequest
import processing.ProcessedImage
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JpegTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private fun exif() = ExifData(ExifInterface(ByteArrayInputStream(bytes())))

    /**
     * Every packet is 8x4 with rotation 90 and an identity transform; the default crop is the
     * top-left 4x2.
     */
    private fun packet(image: ArrayImage, format: Int, exif: ExifData? = exif(), crop: Rect = Rect(0, 0, 4, 2)) =
        ProcessedImage(image, exif, format, Size(8, 4), crop, 90, Matrix(), "result")

    private fun process(packet: ProcessedImage, quirk: Boolean = false): ProcessedImage {
        val quirks = QuirkSet(if (quirk) listOf(IncorrectJpegMetadataQuirk()) else emptyList())
        return CompatWrapper(quirks).process(JpegRequest(packet, 90)) as ProcessedImage
    }

    /**
     * The whole array is one plane with row stride 0.
     */
    private fun jpeg(vararg values: Int) = ArrayImage(8, 4, ArrayPlane(bytes(*values), 0))

    @Test
    fun copiesJpegWhole() {
        for (format in intArrayOf(ImageFormat.JPEG, ImageFormat.JPEG_R)) {
            val image = jpeg(0xff, 0xd8, 0, 0, 0xff, 0xd8, 1)
            val packet = packet(image, format)
            val out = process(packet)
            assertArrayEquals(bytes(0xff, 0xd8, 0, 0, 0xff, 0xd8, 1), out.data as ByteArray)
            assertEquals(format, out.format)
            assertEquals(packet.size, out.size)
            // Crop rect, transform and Exif are reused by identity, not copied.
            assertSame(packet.cropRect, out.cropRect)
            assertEquals(90, out.rotationDegrees)
            assertSame(packet.transform, out.transform)
            assertEquals("result", out.captureResult)
            assertSame(packet.exif, out.exif)
            assertTrue(image.closed)
        }
    }

    @Test
    fun cutsBrokenSegmentsWithQuirk() {
        val intact = bytes(0xff, 0xd8, 0xff, 0xe1, 0, 4, 7, 7, 0xff, 0xda, 1, 2)
        assertArrayEquals(intact, process(packet(jpeg(*intact.map { it.toInt() }.toIntArray()), ImageFormat.JPEG), true).data as ByteArray)
        val broken = process(packet(jpeg(0xff, 0xd8, 0, 0, 0xff, 0xd8, 1, 2), ImageFormat.JPEG), true)
        // Trace: in ff d8 00 00 ff d8 01 02, the two zero bytes and the repeated pair are cut,
        // leaving ff d8 01 02.
        assertArrayEquals(bytes(0xff, 0xd8, 1, 2), broken.data as ByteArray)
        val noNextStart = process(packet(jpeg(0xff, 0xd8, 0, 0, 1, 2), ImageFormat.JPEG), true)
        assertArrayEquals(bytes(0xff, 0xd8, 0, 0, 1, 2), noNextStart.data as ByteArray)
    }

    @Test
    fun failsOnOtherFormatAndMissingExif() {
        val image = jpeg(0xff, 0xd8)
        // 17 is none of JPEG, JPEG_R or YUV_420_888; the image is closed even on this failure.
        val error = assertThrows(IllegalArgumentException::class.java) { process(packet(image, 17)) }
        assertEquals("Unexpected format: 17", error.message)
        assertTrue(image.closed)
        // JPEG input needs Exif: a null exif ends in NullPointerException.
        assertThrows(NullPointerException::class.java) { process(packet(jpeg(0xff, 0xd8), ImageFormat.JPEG, null)) }
    }

    @Test
    fun encodesYuvCrop() {
        // Luma is 200 inside the crop (2, 2, 6, 4) and 0 outside; chroma is neutral.
        val luma = ByteArray(32) { if (it / 8 >= 2 && it % 8 in 2..5) 200.toByte() else 0 }
        // Chroma is 4x2, half the luma size, and all 128, so cb and cr are 0.
        val chroma = ByteArray(8) { 128.toByte() }
        val image = ArrayImage(8, 4, ArrayPlane(luma, 8), ArrayPlane(chroma, 4), ArrayPlane(chroma, 4))
        val out = process(packet(image, ImageFormat.YUV_420_888, null, Rect(2, 2, 6, 4)))
        val jpeg = out.data as ByteArray
        // The infix calls and, shl share one precedence and apply left to right, giving (byte1 <<
        // 8) or byte0, so the output starts 0xff, 0xd8.
        assertEquals(0xd8ff, (jpeg[1].toInt() and 0xff shl 8) or (jpeg[0].toInt() and 0xff))
        assertEquals(Size(4, 2), out.size)
        // The crop becomes the whole frame, and the transform shifts by the old crop origin, -2,
        // -2.
        assertEquals(Rect(0, 0, 4, 2), out.cropRect)
        val values = FloatArray(9).also { out.transform.getValues(it) }
        assertEquals(-2f, values[Matrix.MTRANS_X])
        assertEquals(-2f, values[Matrix.MTRANS_Y])
        assertEquals(4, out.exif!!.reader.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0))
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, out.exif!!.reader.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        // Trace: crop (0, 0) is image (2, 2), luma byte 18 = 200 and chroma byte 5 = 128, so r = g
        // = b = 200; the range of ±5 allows for JPEG loss.
        val pixel = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).getPixel(0, 0) and 0xff
        assertTrue("pixel $pixel", pixel in 195..205)
        assertTrue(image.closed)
    }
}
