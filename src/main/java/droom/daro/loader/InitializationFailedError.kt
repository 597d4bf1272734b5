/*
 * Load error for a failed initialization, with code -1, no network name and zero latency.
 */
package droom.daro.loader

import droom.daro.core.model.DaroAdLoadError

internal class InitializationFailedError : DaroAdLoadError() {

    override val code = -1
    override val message = "Initialization failed. Please contact support if this issue persists"
    override val networkName: Nothing? = null
    override val latency = 0
}
