/*
 * Declares a bulk insert and a full read for ad unit rows.
 */
package droom.daro.core.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AdUnitInfoEntityDao {
  /**
   * REPLACE makes a row with an existing daroAdUnitId overwrite the old one instead of failing.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insertAll(vararg entity: AdUnitInfoEntity)

  @Query("SELECT * FROM AdUnitInfoEntity")
  suspend fun getAll(): List<AdUnitInfoEntity>
}
