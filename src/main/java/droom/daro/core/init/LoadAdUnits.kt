/*
 * Rebuilds the settings from saved rows and preferences when fetching fails.
 */
package droom.daro.core.init

import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.model.AdUnitInfo

suspend fun loadAdUnits() {
    val entityList = DaroAdInfoManager.database.adUnitInfoEntityDao().getAll()
    // An empty table means nothing is saved, so initialized becomes false and the current map is
    // kept.
    if (entityList.isNotEmpty()) {
        val adUnitMap = entityList.associate { entityItem ->
            entityItem.daroAdUnitId to AdUnitInfo(
                mediationAdUnitId = entityItem.mediationAdUnitId,
                refreshInterval = entityItem.refreshInterval,
            )
        }
        DaroAdInfoManager.adUnitInfoMap = adUnitMap

        // These values come from preferences that applyInitResponse wrote after an earlier
        // successful fetch.
        DaroAdInfoManager.selectedAdapter = DaroAdInfoManager.preference.selectedAdapter
        DaroAdInfoManager.feeRate = DaroAdInfoManager.preference.feeRate
        DaroAdInfoManager.initialized = true
    } else {
        DaroAdInfoManager.initialized = false
    }
}
