/*
 * Ad details with a network name and latency; adNetworkName internally mirrors networkName.
 */
package droom.daro.core.model

abstract class DaroAdInfo {
    abstract val networkName: String
    abstract val latency: Int

    internal val adNetworkName: String get() = networkName
}
