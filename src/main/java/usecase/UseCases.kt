/*
 * Defines the use-case group config, the use-case kinds, capture flash control and a closable
 * image holder.
 */
package usecase

import H.d1_2
import feature.FeatureSetting
import group.UseCaseType
import java.util.concurrent.atomic.AtomicReference

class FeatureGroupConfig(val useCases: List<d1_2>, val requiredFeatures: Set<FeatureSetting>)

class PreviewUseCase : d1_2(UseCaseType.PREVIEW)

class ImageAnalysisUseCase : d1_2(UseCaseType.IMAGE_ANALYSIS)

/** [control] is the camera's flash control, which takes the mode to apply. */
class ImageCaptureUseCase(var mode: Int, private val control: (Int) -> Unit) : d1_2(UseCaseType.IMAGE_CAPTURE) {
    /**
     * Holds the locked flash mode or null; being an AtomicReference, its reads and writes are
     * atomic across threads.
     */
    val lockedFlashMode = AtomicReference<Int?>(null)

    fun flashMode(): Int = mode

    /**
     * Sends the current mode to the control on each call, even when the mode has not changed.
     */
    fun applyFlashMode() = control(flashMode())
}

/** Holds a camera image until it is closed. */
class ImageHolder(private val image: H.z0_2) {
    fun close() = image.close()
}
