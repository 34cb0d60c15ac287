/*
 * Models resolution outcomes: a chosen feature set, a bare failure, or a message about one
 * feature.
 */
package resolve

import feature.FeatureSetting
import group.FeatureSet

sealed interface ResolveResult

data class ResolveSuccess(val featureSet: FeatureSet) : ResolveResult

object ResolveFailure : ResolveResult

data class ErrorResult(val message: String, val feature: FeatureSetting) : ResolveResult
