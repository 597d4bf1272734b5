/*
 * Declares the backend endpoints as suspend Retrofit calls. Each returns an ApiResponse, so
 * network and HTTP failures come back as values rather than as thrown exceptions.
 */
package droom.daro.core.data.network

import androidx.annotation.Keep
import com.skydoves.sandwich.ApiResponse
import droom.daro.core.data.network.model.AdEventsDto
import droom.daro.core.data.network.model.InitResponseDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

@Keep
internal interface DaroService {

    @GET("api/v1/sdk/init")
    suspend fun fetch(): ApiResponse<InitResponseDto>

    @POST("api/v1/analytics/events")
    suspend fun sendLogEvents(
        @Body adEvents: AdEventsDto,
    ): ApiResponse<Unit>
}
