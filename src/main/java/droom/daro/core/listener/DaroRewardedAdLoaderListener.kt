/*
 * Load listener fixed to DaroRewardedAd, inheriting both no-op default callbacks.
 */
package droom.daro.core.listener

import droom.daro.core.model.DaroRewardedAd

interface DaroRewardedAdLoaderListener : DaroAdLoadListener<DaroRewardedAd>
