package droom.daro.core.viewstate

import droom.daro.view.AdStatusCollector
import droom.daro.view.DaroAdView
import droom.daro.view.DaroViewAdPreLoader
import droom.daro.core.model.DaroAd
import droom.daro.view.DaroViewAdPreLoaderStatus
import droom.daro.view.PreLoaderStatusFilter
import kotlinx.coroutines.flow.Flow

/**
 * 로드 상태 대기기
 */
internal class LoadStatusWaiter(
    private val loader: DaroViewAdPreLoader<*, *>,
    private val view: DaroAdView<*, *>
) {
    /**
     * 로드 상태 대기
     */
    suspend fun awaitStatus() {
        // Only Success and Fail pass, so the collector sees only real load results; this call
        // suspends for as long as the flow emits.
        @Suppress("UNCHECKED_CAST")
        PreLoaderStatusFilter(loader.status as Flow<DaroViewAdPreLoaderStatus<DaroAd<*>>>)
            .collect(AdStatusCollector(view))
    }
}
