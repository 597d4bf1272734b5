/*
 * Models the ad lifecycle payloads as Gson-mapped data classes under one sealed interface:
 * request, response, response error, impression and click. Each @SerializedName fixes the JSON
 * key, so renaming a Kotlin property leaves the wire format unchanged. @Keep stops code shrinking
 * from removing or renaming the classes. getEventName gives each payload the event name it is sent
 * under.
 */
package droom.daro.core.data.network.model

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
sealed interface EventPayloadDto {
    @Keep
    data class ImpressionEvent(
        @SerializedName("adUnitId")
        val adUnitId: String,

        @SerializedName("adFormat")
        val adFormat: String,

        @SerializedName("adNetwork")
        val adNetwork: String,
    ) : EventPayloadDto

    @Keep
    data class ClickEvent(
        @SerializedName("adUnitId")
        val adUnitId: String,

        @SerializedName("adFormat")
        val adFormat: String,

        @SerializedName("adNetwork")
        val adNetwork: String,
    ) : EventPayloadDto

    @Keep
    data class AdRequestEvent(
        @SerializedName("adUnitId")
        val adUnitId: String,

        @SerializedName("adFormat")
        val adFormat: String,
    ) : EventPayloadDto

    @Keep
    data class AdResponse(
        @SerializedName("adUnitId")
        val adUnitId: String,

        @SerializedName("adFormat")
        val adFormat: String,

        @SerializedName("adNetwork")
        val adNetwork: String,

        @SerializedName("latency")
        val latency: Int,
    ) : EventPayloadDto

    /**
     * Carries every AdResponse field plus the error code and message, so a failed response reports
     * the same identifiers as a successful one.
     */
    @Keep
    data class AdResponseError(
        @SerializedName("adUnitId")
        val adUnitId: String,

        @SerializedName("adFormat")
        val adFormat: String,

        @SerializedName("adNetwork")
        val adNetwork: String,

        @SerializedName("latency")
        val latency: Int,

        @SerializedName("code")
        val code: Int,

        @SerializedName("message")
        val message: String,
    ) : EventPayloadDto

    fun getEventName(): String {
        // The when has no else branch and compiles only because the interface is sealed, so a new
        // subtype without a branch here is a compile error.
        return when (this) {
            is AdRequestEvent -> "ad_request"
            is AdResponse -> "ad_response"
            is AdResponseError -> "ad_response_error"
            is ImpressionEvent -> "ad_impression"
            is ClickEvent -> "ad_click"
        }
    }
}
