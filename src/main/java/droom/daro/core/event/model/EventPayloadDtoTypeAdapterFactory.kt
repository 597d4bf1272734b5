/*
 * Lets Gson write and read the EventPayloadDto hierarchy by tagging each payload object with a
 * "type" string and choosing the subtype from that tag when reading. For any EventPayloadDto type,
 * create wraps the plain adapters of the five known subtypes in one adapter. The tag strings in
 * write and read must match, or written payloads will not read back.
 */
package droom.daro.core.event.model

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.internal.Streams
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import droom.daro.core.data.network.model.EventPayloadDto
import droom.daro.core.data.network.model.EventPayloadDto.AdRequestEvent
import droom.daro.core.data.network.model.EventPayloadDto.AdResponse
import droom.daro.core.data.network.model.EventPayloadDto.AdResponseError
import droom.daro.core.data.network.model.EventPayloadDto.ClickEvent
import droom.daro.core.data.network.model.EventPayloadDto.ImpressionEvent

class EventPayloadDtoTypeAdapterFactory : TypeAdapterFactory {
    /**
     * The adapter handles EventPayloadDto while T may be any subtype, so the final cast is
     * unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Any?> create(
        gson: Gson,
        type: TypeToken<T>,
    ): TypeAdapter<T>? {
        val rawType = type.rawType
        // This matches the base type and every subtype, so even a field declared as ClickEvent
        // gets the tagging adapter.
        val isBaseType = EventPayloadDto::class.java.isAssignableFrom(rawType)
        if (!isBaseType) {
            // Returning null tells Gson to try its other factories.
            return null
        }

        // getDelegateAdapter skips this factory; plain getAdapter would match the check above for
        // each subtype and loop back into this adapter.
        val adRequestAdapter =
            gson.getDelegateAdapter(this, TypeToken.get(AdRequestEvent::class.java))
        val adResponseAdapter =
            gson.getDelegateAdapter(this, TypeToken.get(AdResponse::class.java))
        val adResponseErrorAdapter =
            gson.getDelegateAdapter(this, TypeToken.get(AdResponseError::class.java))
        val impressionAdapter =
            gson.getDelegateAdapter(this, TypeToken.get(ImpressionEvent::class.java))
        val clickAdapter =
            gson.getDelegateAdapter(this, TypeToken.get(ClickEvent::class.java))

        return object : TypeAdapter<EventPayloadDto>() {
            override fun write(
                out: JsonWriter,
                value: EventPayloadDto?,
            ) {
                // Example: an AdRequestEvent becomes its delegate's JSON object plus "type":
                // "ad_request". A null or unlisted subtype reaches else and throws.
                val element =
                    when (value) {
                        is AdRequestEvent ->
                            adRequestAdapter.toJsonTree(value).asJsonObject.apply {
                                addProperty("type", "ad_request")
                            }

                        is AdResponse ->
                            adResponseAdapter.toJsonTree(value).asJsonObject.apply {
                                addProperty("type", "ad_response")
                            }

                        is AdResponseError ->
                            adResponseErrorAdapter.toJsonTree(value).asJsonObject.apply {
                                addProperty("type", "ad_response_error")
                            }

                        is ImpressionEvent ->
                            impressionAdapter.toJsonTree(value).asJsonObject.apply {
                                addProperty("type", "ad_impression")
                            }

                        is ClickEvent ->
                            clickAdapter.toJsonTree(value).asJsonObject.apply {
                                addProperty("type", "ad_click")
                            }

                        else -> throw IllegalArgumentException("Unknown type: $value")
                    }
                Streams.write(element, out)
            }

            override fun read(reader: JsonReader): EventPayloadDto {
                // The whole payload is parsed into a tree first, because the tag may come after
                // other fields and the subtype must be known before decoding.
                val element = JsonParser.parseReader(reader)

                // asJsonObject throws if the payload is not an object; a missing or JSON-null type
                // throws IllegalArgumentException.
                val type =
                    element.asJsonObject
                        .get("type")
                        ?.takeIf {
                            !it.isJsonNull
                        }?.asString ?: throw IllegalArgumentException(
                        "EventPayloadDtoTypeAdapterFactory: 'type' field is missing in payload: $element",
                    )

                // The tag stays in the tree given to the subtype adapter; an unknown tag throws.
                return when (type) {
                    "ad_request" -> adRequestAdapter.fromJsonTree(element)
                    "ad_response" -> adResponseAdapter.fromJsonTree(element)
                    "ad_response_error" -> adResponseErrorAdapter.fromJsonTree(element)
                    "ad_impression" -> impressionAdapter.fromJsonTree(element)
                    "ad_click" -> clickAdapter.fromJsonTree(element)
                    else -> throw IllegalArgumentException(
                        "Unknown type: $type in payload: $element",
                    )
                }
            }
        } as TypeAdapter<T>
    }
}
