/*
 * Load listener fixed to DaroInterstitialAd, inheriting both no-op default callbacks.
 */
package droom.daro.core.listener

import droom.daro.core.model.DaroInterstitialAd

interface DaroInterstitialAdLoaderListener : DaroAdLoadListener<DaroInterstitialAd>
