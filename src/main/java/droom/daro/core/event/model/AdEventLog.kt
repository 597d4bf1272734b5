/*
 * Models the ad events recorded for a DaroAdUnit (request, response, load error, impression,
 * click) as one sealed hierarchy, each with an id and a millisecond creation time. Events are
 * built through the companion create functions, which set the id to a random UUID string and take
 * the time from the system clock. toDto then turns any event into the network AdEventDto, choosing
 * the payload kind by subtype.
 */
package droom.daro.core.event.model

import droom.daro.core.adunit.DaroAdUnit
import droom.daro.core.data.network.model.AdEventDto
import droom.daro.core.data.network.model.EventPayloadDto
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import java.util.UUID

/**
 * Because the class is sealed, every subtype is declared in this file, so toDto's when covers them
 * all without an else branch.
 */
internal sealed class AdEventLog {
    abstract val adUnit: DaroAdUnit

    abstract val eventId: String

    abstract val createdAt: Long

    /**
     * Read from adUnit on each access rather than stored; adFormat below works the same way.
     */
    val adUnitID: String
        get() = adUnit.key

    val adFormat: DaroAdUnit.Format
        get() = adUnit.format

    /**
     * As a data class, two impressions with equal unit, id, info and time compare equal; createdAt
     * defaults to the moment the object is built.
     */
    data class Impression(
        override val adUnit: DaroAdUnit,
        override val eventId: String,
        val adResponseInfo: DaroAdInfo,
        override val createdAt: Long = System.currentTimeMillis(),
    ) : AdEventLog() {
        companion object {
            fun create(
                adUnit: DaroAdUnit,
                adResponseInfo: DaroAdInfo,
            ) = Impression(
                adUnit = adUnit,
                eventId = UUID.randomUUID().toString(),
                adResponseInfo = adResponseInfo,
            )
        }
    }

    data class Click(
        override val adUnit: DaroAdUnit,
        override val eventId: String,
        val adResponseInfo: DaroAdInfo,
        override val createdAt: Long = System.currentTimeMillis(),
    ) : AdEventLog() {
        companion object {
            fun create(
                adUnit: DaroAdUnit,
                adResponseInfo: DaroAdInfo,
            ) = Click(
                adUnit = adUnit,
                eventId = UUID.randomUUID().toString(),
                adResponseInfo = adResponseInfo,
            )
        }
    }

    /**
     * The constructor is private, so create is the only way to build one and its id and time are
     * always generated; as a plain class, equality is by identity.
     */
    class Request private constructor(
        override val adUnit: DaroAdUnit,
        override val eventId: String,
        override val createdAt: Long,
    ) : AdEventLog() {
        companion object {
            fun create(adUnit: DaroAdUnit) = Request(
                adUnit = adUnit,
                eventId = UUID.randomUUID().toString(),
                createdAt = System.currentTimeMillis(),
            )
        }
    }

    class Response private constructor(
        override val adUnit: DaroAdUnit,
        override val eventId: String,
        val adResponseInfo: DaroAdInfo,
        override val createdAt: Long,
    ) : AdEventLog() {
        companion object {
            fun create(
                adUnit: DaroAdUnit,
                adResponseInfo: DaroAdInfo,
            ) = Response(
                adUnit = adUnit,
                eventId = UUID.randomUUID().toString(),
                adResponseInfo = adResponseInfo,
                createdAt = System.currentTimeMillis(),
            )
        }
    }

    /**
     * Holds the load error instead of ad info; the error's network name may be null, and toDto
     * sends an empty string in that case.
     */
    data class ResponseError(
        override val adUnit: DaroAdUnit,
        override val eventId: String,
        val adError: DaroAdLoadError,
        override val createdAt: Long = System.currentTimeMillis(),
    ) : AdEventLog() {
        companion object {
            fun create(
                adUnit: DaroAdUnit,
                adError: DaroAdLoadError,
            ) = ResponseError(
                adUnit = adUnit,
                eventId = UUID.randomUUID().toString(),
                adError = adError,
            )
        }
    }
}

/**
 * The wire form of an event: its payload by subtype, and the payload's event name as eventType.
 */
internal fun AdEventLog.toDto(): AdEventDto {
    // The format is sent by its name, and all five payload kinds carry it alongside the unit key.
    val format = adFormat.name
    val payload = when (this) {
        is AdEventLog.Request -> EventPayloadDto.AdRequestEvent(adUnitID, format)
        is AdEventLog.Response ->
            EventPayloadDto.AdResponse(adUnitID, format, adResponseInfo.adNetworkName, adResponseInfo.latency)
        is AdEventLog.ResponseError -> EventPayloadDto.AdResponseError(
            adUnitID, format, adError.adNetworkName.orEmpty(), adError.latency, adError.code, adError.message,
        )
        is AdEventLog.Impression -> EventPayloadDto.ImpressionEvent(adUnitID, format, adResponseInfo.adNetworkName)
        is AdEventLog.Click -> EventPayloadDto.ClickEvent(adUnitID, format, adResponseInfo.adNetworkName)
    }
    // eventType is read from the payload built just above, so an event's type and its payload
    // cannot disagree; id and time pass through unchanged.
    return AdEventDto(createdAt = createdAt, eventId = eventId, eventType = payload.getEventName(), payload = payload)
}
