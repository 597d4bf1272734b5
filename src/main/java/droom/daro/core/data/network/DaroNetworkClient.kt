/*
 * Keeps one shared DaroService, built by DaroRetrofitBuilder from the app key, SDK version and
 * debug flag.
 */
package droom.daro.core.data.network

internal object DaroNetworkClient {

    private var _service: DaroService? = null

    /**
     * Reading this before initialize throws IllegalStateException, and calling initialize again
     * replaces the stored service.
     */
    val service: DaroService
        get() = checkNotNull(_service) { "DaroNetworkClient is not initialized" }

    fun initialize(
        appKey: String,
        sdkVersion: String,
        isDebugMode: Boolean
    ) {
        val retrofitBuilder = DaroRetrofitBuilder(
            appKey = appKey,
            sdkVersion = sdkVersion,
            isDebugMode = isDebugMode
        )
        _service = retrofitBuilder.build().create(DaroService::class.java)
    }
}
