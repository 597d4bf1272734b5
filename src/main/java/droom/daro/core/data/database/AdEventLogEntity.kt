package droom.daro.core.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the next rowid on insert.
 */
@Entity(tableName = "AdEventLogEntity")
data class AdEventLogEntity(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val eventJson: String
)
