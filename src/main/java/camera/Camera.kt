/*
 * Holds what the camera reports: feature combinations, lens facing values and device quirks.
 */
package camera

import feature.FeatureSetting

/** What the camera answers: the feature combinations it can run together. */
class CameraInfoImpl(val combinations: List<Set<FeatureSetting>>)

data class LensFacingOption(val lensFacing: Int)

/** The device's quirks. */
class QuirkSet(private val quirks: List<Any>) {
    /**
     * Gives the first quirk that is an instance of type, or null if none is.
     */
    fun <T> get(type: Class<T>): T? = quirks.filterIsInstance(type).firstOrNull()
}
