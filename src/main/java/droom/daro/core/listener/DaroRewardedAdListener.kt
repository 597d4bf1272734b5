/*
 * Rewarded ad display callbacks; beyond shown, failed and dismissed, implementers must also handle
 * onEarnedReward, which receives the DaroRewardedItem, while impression and click keep no-op
 * defaults.
 */
package droom.daro.core.listener

import droom.daro.core.model.DaroAdDisplayFailError
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroRewardedAd

interface DaroRewardedAdListener : DaroAdListener {

    fun onShown(adInfo: DaroAdInfo)

    fun onFailedToShow(adInfo: DaroAdInfo, error: DaroAdDisplayFailError)

    fun onDismiss(adInfo: DaroAdInfo)

    fun onEarnedReward(adInfo: DaroAdInfo, rewardItem: DaroRewardedAd.DaroRewardedItem)
}
