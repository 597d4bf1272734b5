/*
 * Interstitial display callbacks; shown, failed-to-show and dismiss are abstract, while impression
 * and click keep no-op defaults.
 */
package droom.daro.core.listener

import droom.daro.core.model.DaroAdDisplayFailError
import droom.daro.core.model.DaroAdInfo

interface DaroInterstitialAdListener : DaroAdListener {

    fun onShown(adInfo: DaroAdInfo)

    fun onFailedToShow(adInfo: DaroAdInfo, error: DaroAdDisplayFailError)

    fun onDismiss(adInfo: DaroAdInfo)
}
