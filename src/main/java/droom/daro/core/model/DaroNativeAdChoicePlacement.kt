package droom.daro.core.model

/**
 * Both placements are on the right edge.
 */
enum class DaroNativeAdChoicePlacement {
    TOP_RIGHT,
    BOTTOM_RIGHT,
}
