/*
 * Request body for sendLogEvents. It sends a batch of events together with the device, country,
 * mediation platform and SDK version that they all share.
 */
package droom.daro.core.data.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class AdEventsDto(
    @SerializedName("events")
    val events: List<AdEventDto>,
    @SerializedName("device")
    val device: DeviceDto,
    @SerializedName("country")
    val country: String,
    @SerializedName("mediationPlatform")
    val mediationPlatform: String,
    @SerializedName("sdkVersion")
    val sdkVersion: String,
)
