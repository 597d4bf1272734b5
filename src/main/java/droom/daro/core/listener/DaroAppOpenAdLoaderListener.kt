/*
 * Load listener fixed to DaroAppOpenAd, inheriting both no-op default callbacks.
 */
package droom.daro.core.listener

import droom.daro.core.model.DaroAppOpenAd

interface DaroAppOpenAdLoaderListener : DaroAdLoadListener<DaroAppOpenAd>
