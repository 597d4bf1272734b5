/*
 * Base for a network-specific loader tied to one context and ad unit; subclasses implement the
 * suspending load and report to both listeners.
 */
package droom.daro.core.mediation

import android.content.Context
import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.adunit.DaroAdUnit
import droom.daro.core.listener.DaroAdListener
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroAd

abstract class InternalSingleAdLoader<Ad : DaroAd<*>>(
    val context: Context,
    val adUnit: DaroAdUnit,
) {
    /**
     * Throws at construction if no ad unit info is registered for adUnit.key.
     */
    val mediationAdUnitId: String = DaroAdInfoManager.getAdUnitInfo(adUnit.key)!!.mediationAdUnitId

    abstract suspend fun load(adLoadListener: DaroAdLoadListener<in Ad>, adListenerForEventLog: DaroAdListener)
}
