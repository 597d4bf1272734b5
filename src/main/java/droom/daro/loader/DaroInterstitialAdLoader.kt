/*
 * Interstitial ad loader that passes its context and interstitial ad unit to the default loader,
 * which prepares the single loader and runs each load; its retry threshold is 0.
 */
package droom.daro.loader

import android.content.Context
import droom.daro.core.adunit.DaroInterstitialAdUnit
import droom.daro.core.listener.DaroInterstitialAdLoaderListener
import droom.daro.core.model.DaroInterstitialAd

class DaroInterstitialAdLoader(
    context: Context,
    val adUnit: DaroInterstitialAdUnit,
) : DaroDefaultAdLoader<DaroInterstitialAdUnit, DaroInterstitialAd, DaroInterstitialAdLoaderListener>(context, adUnit) {

    override val retryThreshold: Int
        get() = 0

}
