/*
 * Defines one ad unit row keyed by daroAdUnitId, paired with a mediation id and a nullable refresh
 * interval.
 */
package droom.daro.core.data.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
  tableName = "AdUnitInfoEntity"
)

data class AdUnitInfoEntity(
  @PrimaryKey(autoGenerate = false) val daroAdUnitId: String,
  val mediationAdUnitId: String,
  val refreshInterval: Int?
)
