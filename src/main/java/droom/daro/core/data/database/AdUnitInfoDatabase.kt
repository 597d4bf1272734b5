/*
 * Provides one process-wide Room database for ad unit records, built lazily under a class lock
 * from the application context.
 */
package droom.daro.core.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
  entities = [AdUnitInfoEntity::class], version = 1
)
abstract class AdUnitInfoDatabase : RoomDatabase() {
  abstract fun adUnitInfoEntityDao(): AdUnitInfoEntityDao

  companion object {
    private const val DATABASE_NAME = "ad_unit_info_database"

    @Volatile
    private var INSTANCE: AdUnitInfoDatabase? = null

    fun getInstance(context: Context): AdUnitInfoDatabase {
      // The null check is repeated inside the lock, so concurrent first calls build one instance.
      if (INSTANCE == null) {
        synchronized(AdUnitInfoDatabase::class) {
          // No migration fallback is set, so raising the version without a migration makes Room
          // fail when it opens the database.
          if (INSTANCE == null) INSTANCE = Room.databaseBuilder(
            context.applicationContext,
            AdUnitInfoDatabase::class.java,
            DATABASE_NAME
          ).build()
        }
      }
      // This is non-null here because the block above assigns INSTANCE when it is absent, and
      // nothing clears it.
      return INSTANCE!!
    }
  }
}
