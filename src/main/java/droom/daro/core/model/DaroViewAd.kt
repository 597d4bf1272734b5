/*
 * Ad rendered as a View; resume and pause do nothing unless a subclass overrides them.
 */
package droom.daro.core.model

import android.view.View
import droom.daro.core.listener.DaroAdListener

abstract class DaroViewAd : DaroAd<DaroAdListener>() {
  abstract val view: View
  open fun resume() {}
  open fun pause() {}
}
