/*
 * Adapts a DaroNativeAdLoader into a loader of DaroViewAd. Each successful native ad is turned
 * into a view ad using the binder given at construction, and failures are forwarded unchanged.
 */
package droom.daro.loader

import android.content.Context

import droom.daro.core.adunit.DaroNativeAdUnit
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import droom.daro.core.model.DaroNativeAd
import droom.daro.core.model.DaroNativeAdBinder
import droom.daro.core.model.DaroViewAd

class DaroNativeAdViewLoader internal constructor(
    context: Context,
    val adUnit: DaroNativeAdUnit,
    val adBinder: DaroNativeAdBinder,
    sendEventLog: Boolean = false
) : DaroAdLoader<DaroNativeAdUnit, DaroViewAd, DaroAdLoadListener<in DaroViewAd>>(
    context,
    adUnit,
    sendEventLog = sendEventLog
) {
    override val canLoadAd = true
    override val retryThreshold: Int
        get() = 0

    /**
     * The inner loader uses the same context and unit, and its listener is set once here, so the
     * results of every loader.load() call arrive through it.
     */
    private val loader = DaroNativeAdLoader(context, adUnit)
        .apply {
            setListener(object : DaroAdLoadListener<DaroNativeAd> {
                override fun onAdLoadSuccess(ad: DaroNativeAd, adInfo: DaroAdInfo) {
                    // buildViewAdWithBinder runs on every success, each time with the same
                    // adBinder held by this loader.
                    this@DaroNativeAdViewLoader.onAdLoadSuccess(
                        ad.buildViewAdWithBinder(context, this@DaroNativeAdViewLoader.adBinder),
                        adInfo
                    )
                }

                override fun onAdLoadFail(err: DaroAdLoadError) {
                    this@DaroNativeAdViewLoader.onAdLoadFail(err)
                }
            })
        }

    override fun loadAdOnceInternal() {
        loader.load()
    }

}
