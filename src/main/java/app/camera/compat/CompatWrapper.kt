/*
 * Packs many small, unrelated behaviours into one class: each constructor fixes an integer kind
 * and stores a matching delegate, and most methods cast that delegate to the single type they
 * expect. A method therefore works only on an instance built by the constructor that stores that
 * type; any other instance fails the cast. The behaviours include ContentInfo building and
 * reading, a state flow where newer data wins, JPEG extraction from captured images with YUV
 * encoding, a recursive feature-group resolver, a lens-facing filter set, a capture-state
 * transition and flash-mode unlocking. The kind value also picks branches in the integer
 * constructor, onSuccess, onFailure and toString.
 */
package app.camera.compat

import android.content.ClipData
import android.content.ClipDescription
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.ContentInfo
import android.widget.EditText
import android.widget.TextView
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import camera.CameraInfoImpl
import camera.LensFacingOption
import camera.QuirkSet
import checks.UseCaseChecks
import codec.EncodeException
import concurrent.ResultFuture
import content.ClipProvider
import content.FlagsProvider
import contentapi25.InputContentApi25
import contentlegacy.LegacyInputContent
import errors.ConfigCheckException
import exif.ExifData
import exifreader.ExifReader
import feature.FeatureSetting
import feature.FeatureType
import featuretype.StabilizationFeature
import featuretype.StabilizationMode
import function.MapFunction
import futures.ChainedFuture
import futures.FutureUtils
import futures.JpegQuirkHolder
import futures.ListenerSource
import futures.ResultProvider
import group.FeatureSet
import group.UseCaseType
import imaging.JpegEncoder
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pipeline.JpegRequest
import processing.ProcessedImage
import registry.ItemRegistry
import resolve.ErrorResult
import resolve.ResolveFailure
import resolve.ResolveResult
import resolve.ResolveSuccess
import resolver.FutureResult
import resolver.FutureSource
import sequencer.CaptureState
import sequencer.ConcurrentSequencer
import sequencer.QueuedItem
import store.DataState
import store.FinalState
import store.InitialState
import store.ReadFailedState
import store.StateSource
import support.FeatureGroupCheck
import textview.TextViewHelper
import usecase.FeatureGroupConfig
import usecase.ImageAnalysisUseCase
import usecase.ImageCaptureUseCase
import usecase.ImageHolder
import usecase.PreviewUseCase
import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.Buffer
import java.util.Arrays
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger

// Holds one of several small behaviours; [kind] selects which one [delegate] serves.
class CompatWrapper :
    ResultProvider,
    FutureSource,
    FlagsProvider,
    ClipProvider,
    StateSource,
    ListenerSource {

    /**
     * Fixed at construction; it is only read by the integer constructor, onSuccess, onFailure and
     * toString to choose a branch.
     */
    val kind: Int

    /**
     * The runtime type depends on the constructor used, and a method casting it to another type
     * throws ClassCastException; the flag constructor leaves it null.
     */
    var delegate: Any? = null

    constructor(kind: Int, delegate: Any?) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * The flag is not used, so delegate stays null and every delegate-casting method fails on such
     * an instance.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    /**
     * copyJpegImage reads its JPEG metadata quirk from this holder, so JPEG processing needs an
     * instance built here.
     */
    constructor(quirks: QuirkSet) {
        kind = 22
        delegate = JpegQuirkHolder(quirks)
    }

    /**
     * The sequencer argument is not stored; only an atomic state starting at PENDING is kept,
     * which markCreated later swaps.
     */
    constructor(concurrentSequencer: ConcurrentSequencer) {
        kind = 1
        delegate = atomic(CaptureState.PENDING)
    }

    constructor(view: TextView) {
        kind = 27
        delegate = TextViewHelper(view)
    }

    constructor(editText: EditText) {
        kind = 26
        delegate = EditTextHelper(editText)
    }

    constructor(contentUri: Uri, description: ClipDescription, linkUri: Uri) {
        kind = 16
        // N_MR1 is API level 25; older devices get the legacy content holder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            delegate = InputContentApi25(contentUri, description, linkUri)
        } else {
            delegate = LegacyInputContent(contentUri, description, linkUri, 3)
        }
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 11 yields the set used by requireLensFacing, and kind 20 the state flow used by
        // currentState and tryUpdate; any kind without its own branch falls to the shared default
        // delegate.
        when (kind) {
            4 -> delegate = d4.c_2()
            11 -> delegate = LinkedHashSet<Any>()
            19 -> delegate = AtomicInteger(0)
            20 -> delegate = MutableStateFlow<L0.k0_2>(InitialState)
            else -> delegate = w3.s_2.i_2
        }
    }

    constructor(info: ContentInfo) {
        kind = 8
        delegate = info
    }

    /**
     * Kind 7 holds a mutable builder; setExtras, setFlags and setLinkUri change it, and build
     * produces a separate kind-8 wrapper.
     */
    constructor(clip: ClipData, source: Int) {
        kind = 7
        delegate = ContentInfo.Builder(clip, source)
    }

    override fun data(): Flow<Any?> = (delegate as StateSource).data()

    override fun clip(): ClipData = (delegate as ContentInfo).clip

    override fun setExtras(bundle: Bundle?) {
        (delegate as ContentInfo.Builder).setExtras(bundle)
    }

    override fun wrapped(): ContentInfo = delegate as ContentInfo

    override fun setFlags(flags: Int) {
        (delegate as ContentInfo.Builder).setFlags(flags)
    }

    override fun apply(input: Any?): ResultFuture {
        // The mapping runs synchronously here, so an exception from it propagates from this call
        // before any future is made.
        return FutureUtils.resolved((delegate as MapFunction).apply(input))
    }

    override suspend fun updateData(transform: suspend (Any?) -> Any?): Any? {
        return (delegate as StateSource).updateData(transform)
    }

    override fun attachCompleter(completer: FutureResult): Any? {
        val chain = delegate as ChainedFuture
        // A chain accepts a completer only once; the returned label is built from the chain's own
        // string form.
        Q.p_2.m("The result can only set once!", chain.completer == null)
        chain.completer = completer
        return "FutureChain[$chain]"
    }

    override fun flags(): Int = (delegate as ContentInfo).flags

    override fun setLinkUri(uri: Uri?) {
        (delegate as ContentInfo.Builder).setLinkUri(uri)
    }

    override fun source(): Int = (delegate as ContentInfo).source

    override fun build(): F0.f_2 {
        // Each call builds a new ContentInfo from the builder's current settings.
        return F0.f_2(CompatWrapper((delegate as ContentInfo.Builder).build()))
    }

    override fun onSuccess(result: Any?) {
        // Kinds 12 and 13 ignore success; any other kind runs its delegate, so that delegate must
        // be runnable.
        when (kind) {
            12 -> {}
            13 -> {}
            else -> (delegate as X.i).run()
        }
    }

    override fun onFailure(error: Throwable?) {
        // Failure closes the held resource for kinds 12 and 13 only; other kinds do nothing.
        when (kind) {
            12 -> (delegate as H.z0_2).close()
            13 -> (delegate as ImageHolder).close()
        }
    }

    /**
     * YUV_420_888 is encoded to JPEG, while JPEG and JPEG_R are copied as JPEG bytes. The finally
     * block closes the image on every path, including an unexpected format or a failed encode.
     */
    @Throws(Exception::class)
    fun process(input: Any?): Any {
        val request = input as JpegRequest
        val packet = request.image
        try {
            val format = packet.format
            return when (format) {
                ImageFormat.YUV_420_888 -> convertYuvImage(request)
                // The JPEG branch relies on copyJpegImage, so this path needs the kind-22 quirk
                // holder as delegate.
                ImageFormat.JPEG, ImageFormat.JPEG_R -> copyJpegImage(request, format)
                else -> throw IllegalArgumentException("Unexpected format: $format")
            }
        } finally {
            (packet.data as H.z0_2).close()
        }
    }

    suspend fun beginCreation() {
        throw NullPointerException()
    }

    fun currentState(): L0.k0_2 = (delegate as MutableStateFlow<*>).value as L0.k0_2

    /**
     * Applies newState only if the cached value allows it: empty or failed states are always
     * replaced, a DataState is replaced only by a newer version (cached a=3, new a=5 gives the new
     * state; new a=2 keeps the cached one), and a FinalState is never replaced.
     */
    fun tryUpdate(newState: L0.k0_2) {
        val cachedValue = delegate as MutableStateFlow<L0.k0_2>
        cachedValue.update { cached ->
            when (cached) {
                is ReadFailedState, InitialState -> newState
                is DataState -> if (newState.a > cached.a) newState else cached
                is FinalState -> cached
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }

    /**
     * Returns the JPEG bytes of the first plane together with the packet's metadata; with the
     * quirk present, leading bytes are dropped when the segment chain is broken, using the next
     * start-of-image marker as the new start.
     */
    fun copyJpegImage(request: JpegRequest, format: Int): ProcessedImage {
        val packet = request.image
        val quirkHolder = delegate as JpegQuirkHolder
        val image = packet.data as H.z0_2
        val quirk: IncorrectJpegMetadataQuirk? = quirkHolder.quirk
        var start = 0
        var bytes: ByteArray
        if (quirk != null) {
            // The whole buffer is copied from index 0 after rewinding, regardless of its current
            // position.
            val buffer = image.c()[0].b()
            val capacity = buffer.capacity()
            bytes = ByteArray(capacity)
            (buffer as Buffer).rewind()
            buffer.get(bytes)
            // Both scans begin at offset 2, just past the start-of-image marker at offset 0, so
            // that marker is never matched again.
            var searchIndex = 2
            var markerIndex = 2
            while (true) {
                // Walk the JPEG segments until the start-of-scan marker (FF DA).
                if (markerIndex + 4 <= capacity && bytes[markerIndex].toInt() == -1) {
                    if (bytes[markerIndex + 1].toInt() != -38) {
                        // A segment length is big-endian and counts its own two length bytes, so
                        // the next marker lies length plus 2 bytes on; at offset 2 with length
                        // bytes 00 10 the walk jumps to 2 + 16 + 2 = 20.
                        markerIndex += (((bytes[markerIndex + 2].toInt() and 0xff) shl 8) or (bytes[markerIndex + 3].toInt() and 0xff)) + 2
                        continue
                    }
                } else {
                    // Segments are broken: cut the data at the next start-of-image marker (FF D8).
                    while (true) {
                        val nextIndex = searchIndex + 1
                        if (nextIndex >= capacity) {
                            start = -1
                            break
                        }
                        // A signed byte of -1 is 0xFF and -40 is 0xD8, matching the start-of-image
                        // marker.
                        if (bytes[searchIndex].toInt() == -1 && bytes[nextIndex].toInt() == -40) {
                            start = searchIndex
                            break
                        }
                        searchIndex = nextIndex
                    }
                    // No later start-of-image marker exists, so the bytes are kept untrimmed at
                    // full capacity.
                    if (start == -1) {
                        break
                    }
                }
                // When the scan reaches start-of-scan, start is still 0 and only the tail past the
                // limit is cut; when a marker is found at 1200, bytes 0 to 1199 are dropped.
                bytes = Arrays.copyOfRange(bytes, start, buffer.limit())
                break
            }
        } else {
            val buffer = image.c()[0].b()
            // Without the quirk the buffer contents are copied unchanged.
            bytes = ByteArray(buffer.capacity())
            (buffer as Buffer).rewind()
            buffer.get(bytes)
        }
        // Exif must be present; a missing value throws NullPointerException.
        val exif = packet.exif!!
        return ProcessedImage(
            bytes,
            exif,
            format,
            packet.size,
            packet.cropRect,
            packet.rotationDegrees,
            packet.transform,
            packet.captureResult
        )
    }

    fun markCreated() {
        val state = delegate as AtomicRef<CaptureState>
        // The prior state must be CREATING; the state is set to CREATED even when the check then
        // throws.
        if (state.getAndSet(CaptureState.CREATED) != CaptureState.CREATING) {
            throw NullPointerException()
        }
    }

    fun getFeatureListResolvedByPriority(
        config: FeatureGroupConfig,
        orderedFeatures: ArrayList<FeatureSetting>,
        index: Int,
        selected: List<FeatureSetting>
    ): ResolveResult {
        // Once every optional feature has been decided, the required features plus the chosen ones
        // are checked as a group.
        if (index >= orderedFeatures.size) {
            val features = config.requiredFeatures + selected
            H.e_2.g(
                "DefaultFeatureGroupResolver",
                "getFeatureListResolvedByPriority: features = " + features + ", useCases = " + config.useCases
            )

            // Only one feature of each type may be part of the group.
            val featureTypes = features.map { it.featureType() }
            // Two features of the same type reject the whole set, for example two FPS range
            // settings.
            for (type in featureTypes.toSet()) {
                val sameType = features.filter { it.featureType() == type }
                if (sameType.size > 1) {
                    return ResolveFailure
                }
            }

            val cameraInfo = delegate as CameraInfoImpl
            val featureSet = FeatureSet(features)

            for (feature in features) {
                // Each feature is checked alone first, so the group check runs only when all pass.
                if (!feature.isSupported(config, cameraInfo)) {
                    H.e_2.g("CameraInfoInternal", "$feature is not supported.")
                    return ResolveFailure
                }
            }

            try {
                FeatureGroupCheck.checkSupported(cameraInfo, config, featureSet)
            } catch (e: Exception) {
                // Only IllegalArgumentException and ConfigCheckException mean an unsupported
                // group; any other exception is rethrown.
                if (e !is IllegalArgumentException && e !is ConfigCheckException) {
                    throw e
                }
                val tag = H.e_2.O("CameraInfoInternal")
                if (H.e_2.z(Log.DEBUG, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                }
                return ResolveFailure
            }
            return ResolveSuccess(featureSet)
        } else {
            val nextIndex = index + 1
            // Tries including the feature first and excluding it second, so earlier features are
            // preferred; with [A, B] the order is {A, B}, {A}, {B}, then none. The first supported
            // set wins, and at worst 2^n sets are checked.
            val result = getFeatureListResolvedByPriority(config, orderedFeatures, nextIndex, selected + orderedFeatures[index])
            if (result is ResolveSuccess) {
                return result
            }
            return getFeatureListResolvedByPriority(config, orderedFeatures, nextIndex, selected)
        }
    }

    fun requireLensFacing(lensFacing: Int) {
        Q.p_2.m(
            "The specified lens facing is invalid.",
            lensFacing != -1
        )
        (delegate as LinkedHashSet<Any>).add(LensFacingOption(lensFacing))
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 8 prints the wrapped ContentInfo; other kinds use the default form.
            8 -> "ContentInfoCompat{" + (delegate as ContentInfo) + "}"
            else -> super.toString()
        }
    }

    fun release(item: QueuedItem) {
        // Retained items stay registered; removal is synchronized on the same items collection
        // other callers lock.
        if (!item.retained) {
            val registry = delegate as ItemRegistry
            synchronized(registry.items) {
                registry.items.remove(item)
            }
        }
    }

    fun unlockFlashMode() {
        val imageCapture = delegate as ImageCaptureUseCase
        synchronized(imageCapture.lockedFlashMode) {
            // The lock is cleared under the same monitor, and the flash mode is reapplied only
            // when the locked mode differs from the current one.
            val locked = imageCapture.lockedFlashMode.getAndSet(null)
            if (locked != null) {
                if (locked != imageCapture.flashMode()) {
                    imageCapture.applyFlashMode()
                }
                return
            }
        }
    }

    companion object {

        /**
         * Returns null when the use cases needed by the feature are bound; otherwise the message
         * names the missing ones. Stabilization modes other than VIDEO and PREVIEW need no use
         * case.
         */
        @JvmStatic
        fun findMissingUseCase(feature: FeatureSetting, useCases: List<H.d1_2>): ErrorResult? {
            // Each flag scans the use cases once and is then shared by all feature checks below.
            val hasImageCapture = useCases.any { it is ImageCaptureUseCase }
            val hasPreviewOrVideo = useCases.any { it is PreviewUseCase || UseCaseChecks.isVideoCapture(it) }
            val hasPreviewAnalysisOrVideo = useCases.any {
                it is PreviewUseCase || it is ImageAnalysisUseCase || UseCaseChecks.isVideoCapture(it)
            }
            val hasVideo = useCases.any { UseCaseChecks.isVideoCapture(it) }

            // The message lists the use cases that would satisfy the feature; a dynamic range
            // feature bound with only image capture yields the preview or video capture message.
            val message: String? = when (feature.featureType()) {
                FeatureType.DYNAMIC_RANGE -> if (hasPreviewOrVideo) null else "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE}"
                FeatureType.FPS_RANGE -> if (hasPreviewAnalysisOrVideo) null else "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE} or ${UseCaseType.IMAGE_ANALYSIS}"
                // Only VIDEO and PREVIEW stabilization need a use case; every other mode gives
                // null.
                FeatureType.STABILIZATION -> when ((feature as StabilizationFeature).mode) {
                    StabilizationMode.VIDEO -> if (hasVideo) null else UseCaseType.VIDEO_CAPTURE.toString()
                    StabilizationMode.PREVIEW -> if (hasPreviewAnalysisOrVideo) null else "${UseCaseType.PREVIEW} or ${UseCaseType.VIDEO_CAPTURE} or ${UseCaseType.IMAGE_ANALYSIS}"
                    else -> null
                }
                FeatureType.IMAGE_FORMAT -> if (hasImageCapture) null else UseCaseType.IMAGE_CAPTURE.toString()
                FeatureType.RECORDING_QUALITY -> if (hasVideo) null else UseCaseType.VIDEO_CAPTURE.toString()
            }

            return if (message != null) ErrorResult(message, feature) else null
        }

        @JvmStatic
        @Throws(H.t0_2::class)
        fun convertYuvImage(request: JpegRequest): ProcessedImage {
            val packet = request.image
            val image = packet.data as H.z0_2
            val cropRect = packet.cropRect
            // Encoding and Exif failures are wrapped with different error codes so callers can
            // tell them apart.
            val jpegBytes = try {
                JpegEncoder.encodeYuvToJpeg(image, cropRect, request.quality, packet.rotationDegrees)
            } catch (e: EncodeException) {
                throw H.t0_2(
                    1,
                    "Failed to encode the image to JPEG.", e
                )
            }
            // Exif is read back from the newly encoded bytes, not copied from the source packet.
            val exif = try {
                ExifData(
                    ExifReader(ByteArrayInputStream(jpegBytes))
                )
            } catch (e: IOException) {
                throw H.t0_2(
                    0,
                    "Failed to extract Exif from YUV-generated JPEG",
                    e
                )
            }
            // The output covers only the crop region; a 640 by 480 crop at left 100 and top 50
            // gives size 640 by 480 with rect (0, 0, 640, 480).
            val size = Size(cropRect.width(), cropRect.height())
            val rect = Rect(0, 0, cropRect.width(), cropRect.height())
            val transform = Matrix(packet.transform)
            // Shifting by the crop origin, here (-100, -50), keeps the transform mapping to the
            // cropped image's coordinates.
            transform.postTranslate(-cropRect.left.toFloat(), -cropRect.top.toFloat())
            return ProcessedImage(
                jpegBytes,
                exif,
                ImageFormat.JPEG,
                size,
                rect,
                packet.rotationDegrees,
                transform,
                packet.captureResult
            )
        }
    }
}
