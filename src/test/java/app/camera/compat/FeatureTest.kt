/*
 * Checks feature resolution, use-case requirements, lens facing and flash unlocking through
 * CompatWrapper. resolve is expected to keep the required features, then add ordered ones earliest
 * first while the set still fits inside one camera combination. findMissingUseCase names, joined
 * by " or ", the use-case types any one of which would satisfy a feature.
 */
package app.camera.compat

import camera.CameraInfoImpl
import camera.LensFacingOption
import feature.FeatureSetting
import feature.FeatureType
import featuretype.StabilizationFeature
import featuretype.StabilizationMode
import group.FeatureSet
import group.UseCaseType
import H.d1_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resolve.ResolveFailure
import resolve.ResolveSuccess
import usecase.FeatureGroupConfig
import usecase.ImageAnalysisUseCase
import usecase.ImageCaptureUseCase
import usecase.PreviewUseCase

@RunWith(RobolectricTestRunner::class)
class FeatureTest {
    private val hdr = FeatureSetting(FeatureType.DYNAMIC_RANGE, "HDR")
    private val sdr = FeatureSetting(FeatureType.DYNAMIC_RANGE, "SDR")
    private val fps60 = FeatureSetting(FeatureType.FPS_RANGE, 60)
    /**
     * Equals FeatureSetting(STABILIZATION, PREVIEW) too, as equality ignores the subclass.
     */
    private val stabilization = StabilizationFeature(StabilizationMode.PREVIEW)
    private val preview = PreviewUseCase()
    private val analysis = ImageAnalysisUseCase()
    private val capture = ImageCaptureUseCase(0) {}
    private val video = d1_2(UseCaseType.VIDEO_CAPTURE)

    private fun resolve(combinations: List<Set<FeatureSetting>>, required: Set<FeatureSetting>, vararg ordered: FeatureSetting) =
        CompatWrapper(0, CameraInfoImpl(combinations))
            .getFeatureListResolvedByPriority(FeatureGroupConfig(listOf(preview), required), arrayListOf(*ordered), 0, emptyList())

    @Test
    fun resolvesEarliestSupportedFeatures() {
        val combinations = listOf(setOf(sdr, fps60, stabilization), setOf(hdr, stabilization))
        // Trace: stabilization is required; adding hdr gives {stabilization, hdr}, inside the
        // second combination; adding fps60 fits neither, so it is dropped, though it alone would
        // fit the first.
        assertEquals(ResolveSuccess(FeatureSet(setOf(stabilization, hdr))), resolve(combinations, setOf(stabilization), hdr, fps60))
        // Only hdr is kept, though the one combination holds hdr and sdr together: the second
        // DYNAMIC_RANGE value is not added.
        assertEquals(ResolveSuccess(FeatureSet(setOf(hdr))), resolve(listOf(setOf(hdr, sdr)), emptySet(), hdr, sdr))
        // The required hdr is in no combination, so resolution fails whatever is ordered.
        assertEquals(ResolveFailure, resolve(listOf(setOf(sdr)), setOf(hdr), fps60))
    }

    @Test
    fun namesMissingUseCases() {
        fun missing(feature: FeatureSetting, vararg useCases: d1_2) = CompatWrapper.findMissingUseCase(feature, useCases.toList())?.message
        val previewOrVideo = "PREVIEW or VIDEO_CAPTURE"
        val previewVideoOrAnalysis = "PREVIEW or VIDEO_CAPTURE or IMAGE_ANALYSIS"
        val format = FeatureSetting(FeatureType.IMAGE_FORMAT, "JPEG_R")
        val quality = FeatureSetting(FeatureType.RECORDING_QUALITY, "FHD")
        val videoStabilization = StabilizationFeature(StabilizationMode.VIDEO)
        // Dynamic range needs preview or video; capture plus analysis is not enough.
        assertNull(missing(hdr, video))
        assertEquals(previewOrVideo, missing(hdr, capture, analysis))
        // Frame rate also accepts image analysis, but not image capture.
        assertNull(missing(fps60, analysis))
        assertEquals(previewVideoOrAnalysis, missing(fps60, capture))
        // The stabilization mode decides: VIDEO needs video capture, PREVIEW accepts the same
        // three types as frame rate, and OFF needs nothing even with no use cases.
        assertNull(missing(videoStabilization, video))
        assertEquals("VIDEO_CAPTURE", missing(videoStabilization, preview))
        assertNull(missing(stabilization, analysis))
        assertEquals(previewVideoOrAnalysis, missing(stabilization, capture))
        assertNull(missing(StabilizationFeature(StabilizationMode.OFF)))
        // Image format needs image capture, and recording quality needs video capture.
        assertNull(missing(format, capture))
        assertEquals("IMAGE_CAPTURE", missing(format, preview, video))
        assertNull(missing(quality, video))
        assertEquals("VIDEO_CAPTURE", missing(quality, preview))
    }

    @Test
    fun requiresValidLensFacing() {
        val wrapper = CompatWrapper(11)
        wrapper.requireLensFacing(0)
        wrapper.requireLensFacing(1)
        // Each accepted lens facing adds one LensFacingOption to the set held as delegate.
        assertEquals(setOf(LensFacingOption(0), LensFacingOption(1)), wrapper.delegate)
        val error = assertThrows(IllegalStateException::class.java) { wrapper.requireLensFacing(-1) }
        assertEquals("The specified lens facing is invalid.", error.message)
    }

    @Test
    fun reappliesFlashOnlyWhenLockedModeDiffers() {
        val applied = mutableListOf<Int>()
        val capture = ImageCaptureUseCase(1) { applied += it }
        val wrapper = CompatWrapper(0, capture)
        // With no lock set, unlocking applies nothing.
        wrapper.unlockFlashMode()
        capture.lockedFlashMode.set(1)
        // Lock 1 equals mode 1: the lock is cleared but the control is not called.
        wrapper.unlockFlashMode()
        assertEquals(emptyList<Int>(), applied)
        assertNull(capture.lockedFlashMode.get())
        capture.lockedFlashMode.set(2)
        // Lock 2 differs from mode 1: the lock is cleared and mode 1 is sent again.
        wrapper.unlockFlashMode()
        assertEquals(listOf(1), applied)
        assertNull(capture.lockedFlashMode.get())
    }
}
