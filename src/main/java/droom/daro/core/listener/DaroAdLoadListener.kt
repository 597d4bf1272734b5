/*
 * Load callbacks for one ad type Ad; success and failure both default to no-ops.
 */
package droom.daro.core.listener

import droom.daro.core.model.DaroAd
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError

interface DaroAdLoadListener<Ad : DaroAd<*>> {

    fun onAdLoadSuccess(ad: Ad, adInfo: DaroAdInfo) = Unit

    fun onAdLoadFail(err: DaroAdLoadError) = Unit
}
