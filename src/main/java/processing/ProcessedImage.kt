package processing

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import exif.ExifData

/** A camera image packet: [data] is the camera's image coming in and the JPEG bytes going out. */
class ProcessedImage(
    val data: Any,
    val exif: ExifData?,
    val format: Int,
    val size: Size,
    val cropRect: Rect,
    val rotationDegrees: Int,
    val transform: Matrix,
    val captureResult: Any?
)
