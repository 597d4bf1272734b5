package droom.daro.core.model

/**
 * Chooses the unit format: MREC gives Format.MREC, BANNER gives Format.BANNER.
 */
enum class DaroBannerSize {
    BANNER,
    MREC,
}
