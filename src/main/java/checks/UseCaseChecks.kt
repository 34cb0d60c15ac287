/*
 * Classifies a use case by its type tag alone, not by its class.
 */
package checks

import group.UseCaseType

object UseCaseChecks {
    fun isVideoCapture(useCase: H.d1_2): Boolean = useCase.type == UseCaseType.VIDEO_CAPTURE
}
