/*
 * App open ad loader with a retry threshold of 0, so the first failed attempt goes straight to the
 * listener with no delayed retry.
 */
package droom.daro.loader

import android.content.Context
import droom.daro.core.adunit.DaroAppOpenAdUnit
import droom.daro.core.listener.DaroAppOpenAdLoaderListener
import droom.daro.core.model.DaroAppOpenAd

class DaroAppOpenAdLoader(context: Context, val adUnit: DaroAppOpenAdUnit) :
    DaroDefaultAdLoader<DaroAppOpenAdUnit, DaroAppOpenAd, DaroAppOpenAdLoaderListener>(
        context = context,
        adUnit = adUnit,
    ) {
    override val retryThreshold: Int
        get() = 0
}
