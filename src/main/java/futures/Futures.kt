/*
 * Provides future-chain types, result callbacks, a JPEG quirk lookup and already completed
 * futures.
 */
package futures

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camera.QuirkSet
import com.google.common.util.concurrent.Futures
import concurrent.ResultFuture
import resolver.FutureResult

interface ResultProvider {
    fun apply(input: Any?): ResultFuture
}

interface ListenerSource {
    fun onSuccess(result: Any?)

    fun onFailure(error: Throwable?)
}

/** A future chain, completed through [completer] once one is attached. */
class ChainedFuture {
    var completer: FutureResult? = null
}

class JpegQuirkHolder(quirks: QuirkSet) {
    /**
     * Looked up once at construction; null when the device has no IncorrectJpegMetadataQuirk.
     */
    val quirk: IncorrectJpegMetadataQuirk? = quirks.get(IncorrectJpegMetadataQuirk::class.java)
}

object FutureUtils {
    /**
     * Guava's immediateFuture is already done, so get() returns value without blocking.
     */
    fun resolved(value: Any?): ResultFuture = Futures.immediateFuture(value)
}
