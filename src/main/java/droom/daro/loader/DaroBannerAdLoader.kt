/*
 * Banner ad loader allowing up to 10 retries, which means up to 11 attempts with linear waits from
 * 500 ms up to 5000 ms between them.
 */
package droom.daro.loader

import android.content.Context
import droom.daro.core.adunit.DaroBannerAdUnit
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroViewAd

class DaroBannerAdLoader(context: Context, val adUnit: DaroBannerAdUnit) :
    DaroDefaultAdLoader<DaroBannerAdUnit, DaroViewAd, DaroAdLoadListener<in DaroViewAd>>(
        context = context,
        adUnit = adUnit,
    ) {
    override val retryThreshold: Int
        get() = 10
}
