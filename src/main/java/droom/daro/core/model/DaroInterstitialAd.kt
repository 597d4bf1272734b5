/*
 * Interstitial ad type that subclasses display by implementing show with an Activity.
 */
package droom.daro.core.model

import android.app.Activity
import droom.daro.core.listener.DaroInterstitialAdListener

abstract class DaroInterstitialAd : DaroAd<DaroInterstitialAdListener>() {
  abstract fun show(activity: Activity)
}
