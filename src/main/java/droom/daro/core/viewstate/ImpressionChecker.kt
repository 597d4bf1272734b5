/*
 * Waits the view's impression-check delay, then asks the view whether its current ad was
 * impressed, and calls the view's failure handler if not.
 */
package droom.daro.core.viewstate

import droom.daro.logger.AdLogger
import droom.daro.view.DaroAdView
import kotlinx.coroutines.delay

/**
 * 노출 검증기
 */
internal class ImpressionChecker(
    private val view: DaroAdView<*, *>
) {
    /**
     * 노출 검증
     */
    suspend fun check() {
        AdLogger.d("ImpressionChecker", view.placement, "Starting impression validation")
        delay(view.impressionCheckDelay)

        // Drops the view's reference to this check's job once the wait ends, before the outcome is
        // known.
        view.impressionJob = null

        if (view.isCurrentAdImpressed()) {
            AdLogger.d("ImpressionChecker", view.placement, "Impression validated successfully")
        } else {
            AdLogger.d("ImpressionChecker", view.placement, "Impression validation failed")
            view.onImpressionFailed()
        }
    }
}
