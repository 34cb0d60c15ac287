/*
 * Describes a camera image that encoders read plane by plane, each plane's bytes addressed through
 * its row and pixel strides. Alongside it sit a use-case base tagged by UseCaseType, a capture
 * exception with an error code, and debug logging.
 */
package H

import android.util.Log
import group.UseCaseType
import java.nio.ByteBuffer

/** The camera's image: its planes, in Y, U, V order for YUV_420_888, and its size. */
interface z0_2 {
    val width: Int
    val height: Int

    fun c(): List<ImagePlane>

    fun close()
}

/** One plane of a [z0_2]. */
interface ImagePlane {
    val rowStride: Int
    val pixelStride: Int

    fun b(): ByteBuffer
}

/** A use case bound to the camera. */
open class d1_2(val type: UseCaseType)

/** The capture failure, with its error code. */
class t0_2(val error: Int, message: String, cause: Throwable?) : Exception(message, cause)

/** Logging under tags as android.util.Log takes them. */
object e_2 {
    /**
     * Keeps at most the first 23 characters, so shorter tags pass unchanged.
     */
    fun O(tag: String): String = tag.take(23)

    fun z(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)

    fun g(tag: String, message: String) {
        Log.d(O(tag), message)
    }
}
