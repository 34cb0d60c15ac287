/*
 * Rejects a feature set that no single camera combination contains entirely.
 */
package support

import camera.CameraInfoImpl
import group.FeatureSet
import usecase.FeatureGroupConfig

object FeatureGroupCheck {
    fun checkSupported(cameraInfo: CameraInfoImpl, config: FeatureGroupConfig, featureSet: FeatureSet) {
        // Throws IllegalArgumentException; an empty set passes unless the camera lists no
        // combinations.
        require(cameraInfo.combinations.any { it.containsAll(featureSet.features) }) {
            "${featureSet.features} is not supported together"
        }
    }
}
