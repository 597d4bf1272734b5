/*
 * Pairs a mediation ad unit id with a refresh interval that may be null.
 */
package droom.daro.core.model

data class AdUnitInfo(
    val mediationAdUnitId: String,
    val refreshInterval: Int?
)
