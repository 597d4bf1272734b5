/*
 * Provides one process-wide Room database for the event log, built lazily from the application
 * context so that no shorter-lived context is retained.
 */
package droom.daro.core.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [AdEventLogEntity::class], version = 1)
abstract class AdEventLogDatabase : RoomDatabase() {
  abstract fun adEventLogDao(): AdEventLogDao

  companion object {
    @Volatile
    private var INSTANCE: AdEventLogDatabase? = null
    fun getInstance(context: Context): AdEventLogDatabase {
      return INSTANCE ?: synchronized(this) {
        // Destructive migration means a version change drops and recreates the table, discarding
        // stored events instead of failing to open.
        INSTANCE ?: Room.databaseBuilder(
          context.applicationContext,
          AdEventLogDatabase::class.java,
          "ad_event_log_database"
        )
          .fallbackToDestructiveMigration()
          .build()
          .also { INSTANCE = it }
      }
    }
  }
}
