package droom.daro.core.adunit

/**
 * An ad unit: the backend's unit key, the app's placement name and the ad format.
 */
interface DaroAdUnit {
    val key: String
    val placement: String
    val format: Format

    /**
     * Banner units take BANNER or MREC here depending on their DaroBannerSize.
     */
    enum class Format {
        APP_OPEN,
        BANNER,
        MREC,
        INTERSTITIAL,
        LIGHT_POPUP,
        NATIVE,
        REWARDED_VIDEO,
    }
}
