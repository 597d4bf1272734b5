/*
 * Holds the init response that Gson parses. adUnits is nullable, so callers must handle a missing
 * list.
 */
package droom.daro.core.data.network.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class InitResponseDto(
    @SerializedName("adUnits")
    val adUnits: List<AdUnitDto>?,

    @SerializedName("mediationPlatform")
    val mediationPlatform: String,

    @SerializedName("feeRate")
    val feeRate: Float,
)
