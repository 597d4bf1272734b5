/*
 * Merges load-result callbacks for a DaroViewAd and general ad callbacks into one listener type.
 */
package droom.daro.view

import droom.daro.core.listener.DaroAdListener
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroViewAd

interface DaroAdViewListener : DaroAdLoadListener<DaroViewAd>, DaroAdListener
