/*
 * Holds the ad unit settings in memory and runs their loading. fetch stores the database and
 * preference handles, then calls fetchInit on the IO dispatcher. fetchInit sends a successful
 * response to applyInitResponse and a failure to loadAdUnits, which reads the saved rows instead.
 * Both of those functions write the map, adapter, fee rate and initialized flag kept here. fetch
 * must run before anything touches database or preference, because both are lateinit.
 */
package droom.daro.core.adinfo

import android.content.Context

import droom.daro.core.data.database.AdUnitInfoDatabase
import droom.daro.core.data.database.AdUnitInfoEntity
import droom.daro.core.data.network.model.InitResponseDto
import droom.daro.core.data.preference.DaroCorePreference
import droom.daro.core.init.applyInitResponse
import droom.daro.core.init.fetchInit
import droom.daro.core.init.loadAdUnits
import droom.daro.core.model.AdUnitInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DaroAdInfoManager {
    internal lateinit var database: AdUnitInfoDatabase
    internal lateinit var preference: DaroCorePreference

    /**
     * The whole map is replaced, never changed in place. It stays empty until a response or saved
     * rows are applied, so getAdUnitInfo returns null before then.
     */
    internal var adUnitInfoMap: Map<String, AdUnitInfo> = emptyMap()

    internal var selectedAdapter: String? = null
    internal var feeRate: Float = 0f

    val selectedAdapterName: String?
        get() = selectedAdapter

    val isInitialized: Boolean
        get() = initialized

    internal var initialized = false

    internal suspend fun onFetchSuccess(initResponse: InitResponseDto) {
        withContext(Dispatchers.IO) {
            applyInitResponse(initResponse)
        }
    }

    internal suspend fun onFetchFailure() {
        withContext(Dispatchers.IO) {
            loadAdUnits()
        }
    }

    internal suspend fun updateDatabase(initResponse: InitResponseDto) {
        // A null adUnits list becomes an empty list. The table is then still cleared and ends up
        // empty.
        val adUnitInfoEntityList = initResponse.adUnits?.map { adUnit ->
            AdUnitInfoEntity(
                daroAdUnitId = adUnit.daroAdUnitId,
                mediationAdUnitId = adUnit.mediationAdUnitId,
                refreshInterval = adUnit.refreshInterval
            )
        } ?: emptyList()

        // Clearing before inserting makes the table hold exactly the units of the latest response.
        database.clearAllTables()
        database.adUnitInfoEntityDao().insertAll(*adUnitInfoEntityList.toTypedArray())
    }

    suspend fun fetch(context: Context) {
        database = AdUnitInfoDatabase.getInstance(context)
        preference = DaroCorePreference(context)

        withContext(Dispatchers.IO) {
            fetchInit()
        }
    }

    fun getAdUnitInfo(daroAdUnitId: String): AdUnitInfo? {
        return adUnitInfoMap[daroAdUnitId]
    }
}
