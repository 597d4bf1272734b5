/*
 * Holds an in-memory map from each daro ad unit ID to its mediation ad unit ID and refresh
 * interval, next to a local database and a preference store. init must run before anything that
 * touches the database or preference, because both are lateinit and are set only there.
 * getAdUnitInfo reads only the map, never the database, so it sees whatever the map currently
 * holds.
 */
package droom.daro.core.adinfo

import android.content.Context
import droom.daro.core.data.database.AdUnitInfoDatabase
import droom.daro.core.data.database.AdUnitInfoEntity
import droom.daro.core.data.network.model.InitResponseDto
import droom.daro.core.data.preference.DaroCorePreference
import droom.daro.core.model.AdUnitInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DaroInitializeInfoManager {

    private val adUnitInfoMap = mutableMapOf<String, AdUnitInfo>()

    var selectedAdapterName: String? = null
        private set

    var isInitialized: Boolean = false
        private set

    /**
     * Reading this before init has run throws UninitializedPropertyAccessException.
     */
    private lateinit var database: AdUnitInfoDatabase

    private lateinit var preference: DaroCorePreference

    internal var feeRate: Float = 0F

    suspend fun init(context: Context) {

        database = AdUnitInfoDatabase.getInstance(context)

        preference = DaroCorePreference(context)

        withContext(Dispatchers.IO) {

            onInitFailure()
        }
    }

    /**
     * Returns null for an ID that is not in the map, including any ID while the map is empty.
     */
    fun getAdUnitInfo(daroAdUnitId: String): AdUnitInfo? = adUnitInfoMap[daroAdUnitId]

    private suspend fun onInitSuccess(dto: InitResponseDto) {
        withContext(Dispatchers.IO) {
            updateDatabase(dto)
            adUnitInfoMap.clear()
            dto.adUnits?.forEach {
                adUnitInfoMap[it.daroAdUnitId] = AdUnitInfo(it.mediationAdUnitId, it.refreshInterval)
            }
            isInitialized = true
        }
    }

    private suspend fun onInitFailure() {
        withContext(Dispatchers.IO) {
            adUnitInfoMap.clear()
            isInitialized = false
        }
    }

    // Replaces all stored ad unit rows with the ones from the init response
    private suspend fun updateDatabase(dto: InitResponseDto) {
        // A null adUnits list becomes an empty list, so the tables are still cleared and no rows
        // are inserted.
        val entities = dto.adUnits?.map {
            AdUnitInfoEntity(it.daroAdUnitId, it.mediationAdUnitId, it.refreshInterval)
        } ?: emptyList()
        // Clearing first makes the stored rows match this response, with no rows left from earlier
        // runs; this clears every table in the database, not just the ad unit one.
        database.clearAllTables()
        database.adUnitInfoEntityDao().insertAll(*entities.toTypedArray())
    }
}
