/*
 * Loads native ads through the shared DaroDefaultAdLoader logic and sets only the retry threshold,
 * at 10.
 */
package droom.daro.loader

import android.content.Context

import droom.daro.core.adunit.DaroNativeAdUnit
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroNativeAd

class DaroNativeAdLoader internal constructor(
    context: Context,
    val adUnit: DaroNativeAdUnit
) : DaroDefaultAdLoader<DaroNativeAdUnit, DaroNativeAd, DaroAdLoadListener<in DaroNativeAd>>(
    context,
    adUnit
) {
    override val retryThreshold = 10
}
