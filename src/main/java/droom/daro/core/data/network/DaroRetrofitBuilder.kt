/*
 * Builds the Retrofit client for the SDK backend. An OkHttp interceptor adds the app key and SDK
 * version headers to every request. The call adapter wraps results as sandwich ApiResponse values,
 * and Gson parses the bodies.
 */
package droom.daro.core.data.network

import com.skydoves.sandwich.adapters.ApiResponseCallAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class DaroRetrofitBuilder(
    val appKey: String,
    val sdkVersion: String,
    val isDebugMode: Boolean,
) {
    /**
     * Debug mode selects the dev host; both base URLs end in a slash, which Retrofit requires.
     * The system property daro.api.baseUrl, where set, points the client at another backend.
     */
    private val apiBaseUrl: String = System.getProperty("daro.api.baseUrl") ?: if (isDebugMode) {
        "https://dev.api.sdk-backend.example/"
    } else {
        "https://api.sdk-backend.example/"
    }

    private fun buildOkHttpClient(): OkHttpClient {
        return OkHttpClient
            .Builder()
            .addInterceptor { chain ->
                val originalRequest = chain.request()

                // header replaces any value already set under that name instead of adding a second
                // one, and the method and body are carried over so the request keeps its verb and
                // payload.
                val proceedRequest = originalRequest
                    .newBuilder()
                    .header("Daro-App-Key", appKey)
                    .header("Sdk-Version", sdkVersion)
                    .method(originalRequest.method, originalRequest.body)
                    .build()

                chain.proceed(proceedRequest)
            }
            .build()
    }

    /**
     * Each call creates a new OkHttpClient, so separate builds do not share a connection pool.
     */
    fun build(): Retrofit {

        return Retrofit.Builder()
            .baseUrl(apiBaseUrl)
            .client(buildOkHttpClient())
            .addCallAdapterFactory(ApiResponseCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
