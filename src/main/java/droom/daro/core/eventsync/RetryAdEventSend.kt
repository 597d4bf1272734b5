/*
 * Sends one batch of events using the logger's retry policy and returns true only when the final
 * response is a success; any failure returns false.
 */
package droom.daro.core.eventsync

import com.skydoves.sandwich.ApiResponse
import com.skydoves.sandwich.retry.runAndRetry
import droom.daro.core.data.network.model.AdEventsDto
import droom.daro.core.event.RemoteAdEventLogger

internal class RetryAdEventSend(
    private val dto: AdEventsDto,
) {

    suspend fun send(): Boolean {
        var okResult = false
        val assemblyResponse = with(RemoteAdEventLogger) { sendEventsAttempt(dto) }
        // runAndRetry repeats the attempt as retryPolicy allows and yields the last response.
        val response = runAndRetry(RemoteAdEventLogger.retryPolicy, assemblyResponse)
        val success = response is ApiResponse.Success
        if (success) okResult = true
        val fail = response is ApiResponse.Failure
        if (fail) Unit
        return okResult
    }
}
