/*
 * Interface whose impression and click callbacks both default to doing nothing.
 */
package droom.daro.core.listener

import droom.daro.core.model.DaroAdInfo

interface DaroAdListener {

    fun onAdImpression(adInfo: DaroAdInfo) = Unit

    fun onAdClicked(adInfo: DaroAdInfo) = Unit
}
