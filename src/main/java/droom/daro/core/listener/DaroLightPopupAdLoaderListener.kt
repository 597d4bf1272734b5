/*
 * Load listener fixed to DaroLightPopupAd, inheriting both no-op default callbacks.
 */
package droom.daro.core.listener

import droom.daro.core.model.DaroLightPopupAd

interface DaroLightPopupAdLoaderListener : DaroAdLoadListener<DaroLightPopupAd>
