/*
 * Load error for an invalid ad unit, with code -1 and zero latency.
 */
package droom.daro.loader

import droom.daro.core.model.DaroAdLoadError

internal class InvalidAdUnitError : DaroAdLoadError() {
    override val code = -1
    override val message: String = "AdUnit is not valid"
    override val networkName: Nothing? = null
    override val latency = 0
}
