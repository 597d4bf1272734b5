/*
 * App-open display callbacks; implementers must override shown, failed and dismissed, while
 * impression and click stay optional.
 */
package droom.daro.core.listener

import droom.daro.core.model.DaroAdDisplayFailError
import droom.daro.core.model.DaroAdInfo

interface DaroAppOpenAdListener : DaroAdListener {

    fun onShown(adInfo: DaroAdInfo)

    fun onFailedToShow(adInfo: DaroAdInfo, error: DaroAdDisplayFailError)

    fun onDismiss(adInfo: DaroAdInfo)
}
