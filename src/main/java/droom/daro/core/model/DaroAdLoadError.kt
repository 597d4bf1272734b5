/*
 * A load failure's code, message and latency, plus a nullable network name that adNetworkName
 * mirrors internally.
 */
package droom.daro.core.model

abstract class DaroAdLoadError {
  abstract val code: Int
  abstract val message: String
  abstract val networkName: String?
  abstract val latency: Int

  internal val adNetworkName: String? get() = networkName
}
