/*
 * Preloads a banner ad unit and keeps adUnit public so DaroBannerAdView can match it by key,
 * banner size and placement; retryThreshold is 10.
 */
package droom.daro.view

import android.content.Context
import droom.daro.core.adunit.DaroBannerAdUnit
import droom.daro.core.model.DaroViewAd

class DaroBannerViewAdPreLoader(
    context: Context,
    val adUnit: DaroBannerAdUnit
) : DaroViewAdPreLoader<DaroBannerAdUnit, DaroViewAd>(context, adUnit) {
    override val retryThreshold = 10
}
