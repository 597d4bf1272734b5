/*
 * Applies a successful init response. It rewrites the saved table, then the in-memory map, adapter
 * and fee rate, and saves the last two to preferences for offline reuse.
 */
package droom.daro.core.init

import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.data.network.model.InitResponseDto
import droom.daro.core.model.AdUnitInfo

suspend fun applyInitResponse(initResponse: InitResponseDto) {
    // 1. Update database
    DaroAdInfoManager.updateDatabase(initResponse)

    // 2. Sync mapping and metadata in memory
    initResponse.adUnits?.let { dtoList ->
        DaroAdInfoManager.adUnitInfoMap = dtoList.associate { dto ->
            dto.daroAdUnitId to AdUnitInfo(
                mediationAdUnitId = dto.mediationAdUnitId,
                refreshInterval = dto.refreshInterval,
            )
        }
    }

    val adapter = initResponse.mediationPlatform
    DaroAdInfoManager.selectedAdapter = adapter
    // A failed preference write is dropped. The in-memory value is still set, and initialized
    // still becomes true.
    runCatching { DaroAdInfoManager.preference.setSelectedAdapter(adapter) }

    val feeRate = initResponse.feeRate
    DaroAdInfoManager.feeRate = feeRate
    runCatching { DaroAdInfoManager.preference.feeRate = feeRate }

    // This is set only after every field above has been assigned.
    DaroAdInfoManager.initialized = true
}
