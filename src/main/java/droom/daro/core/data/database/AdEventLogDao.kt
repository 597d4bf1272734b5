package droom.daro.core.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AdEventLogDao {
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  suspend fun insert(entity: AdEventLogEntity)

  /**
   * Rows come back in ascending id order, so their ids can be passed to deleteByIds to remove
   * exactly the batch that was read.
   */
  @Query("SELECT * FROM AdEventLogEntity ORDER BY id ASC LIMIT :limit")
  suspend fun getOldest(limit: Int): List<AdEventLogEntity>

  @Query("SELECT * FROM AdEventLogEntity")
  suspend fun getAll(): List<AdEventLogEntity>

  @Query("DELETE FROM AdEventLogEntity WHERE id IN (:ids)")
  suspend fun deleteByIds(ids: List<Long>)

  @Query("SELECT COUNT(*) FROM AdEventLogEntity")
  suspend fun getCount(): Int

  @Query("SELECT * FROM AdEventLogEntity ORDER BY id ASC LIMIT :limit OFFSET :offset")
  suspend fun getPage(limit: Int, offset: Int): List<AdEventLogEntity>

  // Deletes every row up to and including the one at offset [keepCount] in ascending id order
  @Query("DELETE FROM AdEventLogEntity WHERE id <= (SELECT id FROM AdEventLogEntity ORDER BY id ASC LIMIT 1 OFFSET :keepCount)")
  suspend fun deleteOldestKeeping(keepCount: Int): Int

  // Deletes all rows with id < [maxId] (exclusive)
  @Query("DELETE FROM AdEventLogEntity WHERE id < :maxId")
  suspend fun deleteOlderThan(maxId: Long): Int

  /**
   * Returns null when the table is empty.
   */
  @Query("SELECT id FROM AdEventLogEntity ORDER BY id DESC LIMIT 1")
  suspend fun getLatestId(): Long?

  @Query("DELETE FROM AdEventLogEntity")
  suspend fun deleteAll(): Int
}
