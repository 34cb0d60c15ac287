/*
 * Lists the use-case kinds and wraps chosen features in a set compared by contents.
 */
package group

import feature.FeatureSetting

enum class UseCaseType { PREVIEW, IMAGE_CAPTURE, IMAGE_ANALYSIS, VIDEO_CAPTURE }

data class FeatureSet(val features: Set<FeatureSetting>)
