/*
 * Preloads a native ad unit and keeps adUnit public so DaroNativeAdView can match it by key and
 * placement; retryThreshold is 10.
 */
package droom.daro.view

import android.content.Context
import droom.daro.core.adunit.DaroNativeAdUnit
import droom.daro.core.model.DaroNativeAd

class DaroNativeViewAdPreLoader(
    context: Context,
    val adUnit: DaroNativeAdUnit
) : DaroViewAdPreLoader<DaroNativeAdUnit, DaroNativeAd>(context, adUnit) {
    override val retryThreshold = 10
}
