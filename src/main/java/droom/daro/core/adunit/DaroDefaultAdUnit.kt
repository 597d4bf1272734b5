/*
 * Sealed marker grouping the app-open, interstitial, rewarded and view-based ad units under
 * DaroAdUnit.
 */
package droom.daro.core.adunit

sealed interface DaroDefaultAdUnit : DaroAdUnit
