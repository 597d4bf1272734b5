/*
 * Load error for an unclassified failure, with code -1 and zero latency.
 */
package droom.daro.loader

import droom.daro.core.model.DaroAdLoadError

internal class UnknownLoadError : DaroAdLoadError() {
    override val code = -1
    override val message: String = "Unknown Error Occur"
    override val networkName: Nothing? = null
    override val latency = 0
}
