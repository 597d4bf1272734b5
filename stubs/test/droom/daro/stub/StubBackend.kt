// Stand-in for the ad backend (not reachable here): a local MockWebServer that serves api/v1/sdk/init
// from the units its caller gives it and keeps every api/v1/analytics/events body it receives.
package droom.daro.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import droom.daro.core.data.network.model.AdUnitDto
import droom.daro.core.data.network.model.InitResponseDto
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubBackend(
    @Volatile var adUnits: List<AdUnitDto>,
    @Volatile var mediationPlatform: String = StubAdapter.NAME,
    @Volatile var feeRate: Float = 0f,
) {
    /** One POST api/v1/analytics/events as received: its headers and its JSON body. */
    class EventBatch(val appKey: String?, val sdkVersion: String?, val body: JsonObject) {
        val events get() = body.getAsJsonArray("events").map { it.asJsonObject }
    }

    /** While true every request is answered with HTTP 503. */
    @Volatile var failing = false
    /** How many requests were refused while failing. */
    val refused = java.util.concurrent.atomic.AtomicInteger()
    val initAppKeys = CopyOnWriteArrayList<String?>()
    val batches = CopyOnWriteArrayList<EventBatch>()
    private val server = MockWebServer()

    /** Starts serving on this machine and points the SDK's network client at it. */
    fun start(): StubBackend = apply {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (failing) return MockResponse().setResponseCode(503).also { refused.incrementAndGet() }
                return when (request.method + " " + request.path) {
                    "GET /api/v1/sdk/init" -> {
                        initAppKeys += request.getHeader("Daro-App-Key")
                        MockResponse().setBody(Gson().toJson(InitResponseDto(adUnits, mediationPlatform, feeRate)))
                    }
                    "POST /api/v1/analytics/events" -> {
                        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
                        batches += EventBatch(request.getHeader("Daro-App-Key"), request.getHeader("Sdk-Version"), body)
                        MockResponse().setBody("{}")
                    }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        System.setProperty("daro.api.baseUrl", server.url("/").toString())
    }

    fun shutdown() {
        System.clearProperty("daro.api.baseUrl")
        server.shutdown()
    }
}
