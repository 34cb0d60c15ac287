/*
 * Encodes the crop of a YUV_420_888 image to JPEG bytes that carry an Exif orientation. Each
 * output pixel reads Y at full resolution and U, V at half resolution through the plane strides.
 * It is converted with the JFIF YCbCr-to-RGB equations and stored in an ARGB array, which an
 * ARGB_8888 Bitmap compresses. The JPEG then round-trips through a temp file, since
 * ExifInterface.saveAttributes needs an instance opened on a path.
 */
package imaging

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.ExifInterface
import codec.EncodeException
import H.ImagePlane
import H.z0_2
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

object JpegEncoder {
    /** Encodes the [cropRect] of a YUV_420_888 [image] to JPEG, with [rotationDegrees] as its Exif orientation. */
    @Throws(EncodeException::class)
    fun encodeYuvToJpeg(image: z0_2, cropRect: Rect, quality: Int, rotationDegrees: Int): ByteArray {
        val planes = image.c()
        val (y, u, v) = planes
        val (yBytes, uBytes, vBytes) = planes.map { it.b() }
        val width = cropRect.width()
        val height = cropRect.height()
        val argb = IntArray(width * height)
        for (row in 0 until height) {
            for (col in 0 until width) {
                val imageX = cropRect.left + col
                val imageY = cropRect.top + row
                val luma = sample(y, yBytes, imageX, imageY)
                // Chroma is halved in both axes: image pixel (5, 3) reads U and V at (2, 1), and
                // subtracting 128 centres them on zero.
                val cb = sample(u, uBytes, imageX / 2, imageY / 2) - 128
                val cr = sample(v, vBytes, imageX / 2, imageY / 2) - 128
                // Clamped to 0..255; luma 200 with cb = cr = 0 gives r = g = b = 200.
                val r = (luma + 1.402 * cr).toInt().coerceIn(0, 255)
                val g = (luma - 0.344136 * cb - 0.714136 * cr).toInt().coerceIn(0, 255)
                val b = (luma + 1.772 * cb).toInt().coerceIn(0, 255)
                argb[row * width + col] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val out = ByteArrayOutputStream()
        if (!Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw EncodeException("JPEG compression failed")
        }
        return withOrientation(out.toByteArray(), rotationDegrees)
    }

    private fun sample(plane: ImagePlane, bytes: ByteBuffer, x: Int, y: Int): Int =
        bytes.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xff

    private fun withOrientation(jpeg: ByteArray, rotationDegrees: Int): ByteArray {
        // Any other angle, negatives included, maps to normal orientation.
        val orientation = when (rotationDegrees) {
            90 -> ExifInterface.ORIENTATION_ROTATE_90
            180 -> ExifInterface.ORIENTATION_ROTATE_180
            270 -> ExifInterface.ORIENTATION_ROTATE_270
            else -> ExifInterface.ORIENTATION_NORMAL
        }
        val file = File.createTempFile("encoded", ".jpg")
        try {
            file.writeBytes(jpeg)
            val exif = ExifInterface(file.path)
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
            exif.saveAttributes()
            return file.readBytes()
        } catch (e: IOException) {
            throw EncodeException("Failed to write Exif: ${e.message}")
        } finally {
            file.delete()
        }
    }
}
