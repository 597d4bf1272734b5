/*
 * Defines the shared contract for every ad type: attaching a listener, destroying the ad and
 * reporting paid events. A caller registers revenue through setPaidEventListener. That method
 * wraps the callback with buildPaidEventListenerWithFee and passes the wrapped callback to the
 * subclass's setPaidEventListenerInternal. As a result, the subclass invokes a listener that
 * already applies the fee.
 */
package droom.daro.core.model

import androidx.annotation.Keep
import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.listener.DaroAdListener
import kotlin.math.roundToInt

abstract class DaroAd<LISTENER : DaroAdListener> {
  abstract fun setListener(listener: LISTENER)

  abstract fun destroy()

  abstract fun setPaidEventListenerInternal(listener: (Int, String, Int) -> Unit)

  @Keep
  internal fun setPaidEventListener(listener: (Int, String, Int) -> Unit) {
    setPaidEventListenerInternal(buildPaidEventListenerWithFee(listener))
  }

  // Reduces the reported revenue by the configured fee rate before passing it on.
  internal open fun buildPaidEventListenerWithFee(listener: (Int, String, Int) -> Unit): (Int, String, Int) -> Unit {
    return { micros, currencyCode, precisionType ->
      listener((micros * (1 - DaroAdInfoManager.feeRate)).roundToInt(), currencyCode, precisionType)
    }
  }
}
