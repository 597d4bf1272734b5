/*
 * Rewarded ad type whose subclasses must implement show with an Activity and setCustomData;
 * DaroRewardedItem pairs a reward amount with its type.
 */
package droom.daro.core.model

import android.app.Activity
import droom.daro.core.listener.DaroRewardedAdListener

abstract class DaroRewardedAd : DaroAd<DaroRewardedAdListener>() {
  abstract fun show(activity: Activity)
  abstract fun setCustomData(customData: String)

  data class DaroRewardedItem(
    val amount: Int,
    val type: String
  )
}
