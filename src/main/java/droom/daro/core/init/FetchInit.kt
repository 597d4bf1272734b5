/*
 * Fetches the init settings and routes the result to the manager's success or failure handler.
 */
package droom.daro.core.init

import com.skydoves.sandwich.ApiResponse

import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.data.network.DaroNetworkClient
import droom.daro.core.data.network.model.InitResponseDto

suspend fun fetchInit(): ApiResponse<InitResponseDto> {
    val result = DaroNetworkClient.service.fetch()

    when (result) {
        is ApiResponse.Success -> DaroAdInfoManager.onFetchSuccess(result.data)
        is ApiResponse.Failure -> DaroAdInfoManager.onFetchFailure()
    }

    // The result is returned after it has been handled. DaroAdInfoManager.fetch ignores it.
    return result
}
