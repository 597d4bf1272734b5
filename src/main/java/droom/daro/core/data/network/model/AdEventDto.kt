/*
 * Holds one analytics event for Gson. SerializedName fixes the JSON keys, so renaming a property
 * does not change the wire format.
 */
package droom.daro.core.data.network.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AdEventDto(
    @SerializedName("createdAt")
    val createdAt: Long,
    @SerializedName("eventId")
    val eventId: String,
    @SerializedName("eventType")
    val eventType: String,
    @SerializedName("payload")
    val payload: EventPayloadDto,
)
