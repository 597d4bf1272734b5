/*
 * Describes a banner ad by key, placement and size, derives its format from the size, and reads a
 * size-specific APS slot id from the app manifest metadata.
 */
package droom.daro.core.adunit

import android.content.Context
import droom.daro.core.model.DaroBannerSize
import droom.daro.core.util.ManifestUtils

data class DaroBannerAdUnit(
    override val key: String,
    override val placement: String,
    val bannerSize: DaroBannerSize
): DaroViewAdUnit {

    /**
     * Evaluated once at construction: an MREC size gives MREC format, and any other size gives
     * BANNER.
     */
    override val format: DaroAdUnit.Format =
        if (bannerSize == DaroBannerSize.MREC) DaroAdUnit.Format.MREC else DaroAdUnit.Format.BANNER

    fun getApsSlotUUID(context: Context): String {
        return when(bannerSize) {
            // A missing manifest entry yields an empty string, not null.
            DaroBannerSize.MREC -> ManifestUtils.getManifestMetaData(context, "APS_SLOT_UUID_MREC") ?: ""
            else -> ManifestUtils.getManifestMetaData(context, "APS_SLOT_UUID_BANNER") ?: ""
        }
    }
}
