// Stand-in for the camera device's images: a z0_2 over byte arrays that records that it was closed.
package H

import java.nio.ByteBuffer

class ArrayImage(override val width: Int, override val height: Int, vararg planes: ArrayPlane) : z0_2 {
    private val planes = planes.toList()
    var closed = false
        private set

    override fun c(): List<ImagePlane> = planes

    override fun close() {
        closed = true
    }
}

class ArrayPlane(private val bytes: ByteArray, override val rowStride: Int, override val pixelStride: Int = 1) : ImagePlane {
    override fun b(): ByteBuffer = ByteBuffer.wrap(bytes)
}
