/*
 * Loads rewarded ads through the shared DaroDefaultAdLoader logic with a rewarded-specific
 * listener type, and sets the retry threshold to 5, half of the native loader's.
 */
package droom.daro.loader

import android.content.Context

import droom.daro.core.adunit.DaroRewardedAdUnit
import droom.daro.core.listener.DaroRewardedAdLoaderListener
import droom.daro.core.model.DaroRewardedAd

class DaroRewardedAdLoader internal constructor(
    context: Context,
    val adUnit: DaroRewardedAdUnit
) : DaroDefaultAdLoader<DaroRewardedAdUnit, DaroRewardedAd, DaroRewardedAdLoaderListener>(
    context,
    adUnit
) {
    override val retryThreshold = 5
}
