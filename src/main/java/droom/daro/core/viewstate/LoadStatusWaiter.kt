package droom.daro.core.viewstate

import droom.daro.view.AdStatusCollector
import droom.daro.view.DaroAdView
import droom.daro.view.DaroViewAdPreLoader
import kotlinx.coroutines.flow.filter

/**
 * 로드 상태 대기기
 */
internal class LoadStatusWaiter(
    private val loader: DaroViewAdPreLoader,
    private val view: DaroAdView
) {
    /**
     * 로드 상태 대기
     */
    suspend fun awaitStatus() {
        // Null statuses are skipped, so the collector sees only real load results; this call
        // suspends for as long as the flow emits.
        loader.status
            .filter { it != null }
            .collect(AdStatusCollector(view))
    }
}
