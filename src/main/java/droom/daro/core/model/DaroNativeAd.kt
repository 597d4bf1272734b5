/*
 * Native ad type whose subclasses build a displayable DaroViewAd from a context and a binder.
 */
package droom.daro.core.model

import android.content.Context
import droom.daro.core.listener.DaroAdListener

abstract class DaroNativeAd : DaroAd<DaroAdListener>() {

  abstract fun buildViewAdWithBinder(context: Context, adBinder: DaroNativeAdBinder): DaroViewAd
}
