/*
 * Once the SDK reports it is initialized, sets the view's refresh period from the info stored for
 * its ad unit's key.
 */
package droom.daro.core.viewstate

import droom.daro.Daro
import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.view.DaroAdView

/**
 * 리프레시 간격 업데이터
 */
internal class RefreshIntervalUpdater(
    private val view: DaroAdView<*, *>
) {
    /**
     * 리프레시 간격 업데이트
     */
    suspend fun updateRefreshInterval() {
        Daro.doOnInitialized {
            applyRefreshInterval(view)
        }
    }

    /**
     * 리프레시 간격 적용
     */
    private fun applyRefreshInterval(view: DaroAdView<*, *>) {
        // Uses 0 when the unit has no info or its interval is null.
        view.refreshSeconds = DaroAdInfoManager.getAdUnitInfo(view.adUnit.key)
            ?.refreshInterval
            ?: 0
    }
}
