/*
 * Gson model that links a daroAdUnitId to its mediationAdUnitId, along with an integer
 * refreshInterval.
 */
package droom.daro.core.data.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AdUnitDto(
    @SerializedName("daroAdUnitId")
    val daroAdUnitId: String,
    @SerializedName("mediationAdUnitId")
    val mediationAdUnitId: String,
    @SerializedName("refreshInterval")
    val refreshInterval: Int,
)
