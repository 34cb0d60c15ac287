/*
 * Represents a feature as a type and a value, compared by both, so that sets and combination
 * lookups match settings by content.
 */
package feature

import camera.CameraInfoImpl
import usecase.FeatureGroupConfig

enum class FeatureType { DYNAMIC_RANGE, FPS_RANGE, STABILIZATION, IMAGE_FORMAT, RECORDING_QUALITY }

/** One [value] of one feature [type]. */
open class FeatureSetting(private val type: FeatureType, val value: Any?) {
    fun featureType(): FeatureType = type

    /** Whether the camera can run this feature in any of its combinations. */
    fun isSupported(config: FeatureGroupConfig, cameraInfo: CameraInfoImpl): Boolean =
        cameraInfo.combinations.any { this in it }

    /**
     * Ignores the subclass: StabilizationFeature(PREVIEW) equals FeatureSetting(STABILIZATION,
     * PREVIEW).
     */
    override fun equals(other: Any?) = other is FeatureSetting && other.type == type && other.value == value

    /**
     * A null value hashes as 0 through Kotlin's Any?.hashCode.
     */
    override fun hashCode() = type.hashCode() * 31 + value.hashCode()

    override fun toString() = "$type($value)"
}
