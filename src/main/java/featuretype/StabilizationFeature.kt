/*
 * Defines stabilization modes and a feature setting whose value is the mode.
 */
package featuretype

import feature.FeatureSetting
import feature.FeatureType

enum class StabilizationMode { UNSPECIFIED, OFF, VIDEO, PREVIEW }

class StabilizationFeature(val mode: StabilizationMode) : FeatureSetting(FeatureType.STABILIZATION, mode)
