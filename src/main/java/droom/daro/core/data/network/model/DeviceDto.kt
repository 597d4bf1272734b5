/*
 * Device identity and OS details, which Gson serializes as the device object inside an AdEventsDto
 * batch.
 */
package droom.daro.core.data.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class DeviceDto(
    @SerializedName("adId")
    val adId: String,
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("os")
    val os: String,
    @SerializedName("osVersion")
    val osVersion: String,
)
