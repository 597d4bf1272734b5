/*
 * Load error for a missing SDK adapter, with code -1, no network name and zero latency.
 */
package droom.daro.loader

import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.model.DaroAdLoadError

internal class AdapterRequiredError : DaroAdLoadError() {
    override val code = -1
    /**
     * The adapter name is read once, when the error is built.
     */
    override val message: String =
        "Adapter(${DaroAdInfoManager.selectedAdapterName}) is required. Check implemented sdk adapter type with your app type"
    override val networkName: Nothing? = null
    override val latency = 0
}
