/*
 * Describes an interstitial ad by key and placement with a fixed INTERSTITIAL format, and reads
 * its APS slot id from manifest metadata.
 */
package droom.daro.core.adunit

import android.content.Context
import droom.daro.core.util.ManifestUtils

data class DaroInterstitialAdUnit(
    override val key: String,
    override val placement: String,
): DaroDefaultAdUnit {
    override val format: DaroAdUnit.Format = DaroAdUnit.Format.INTERSTITIAL

    fun getApsSlotUUID(context: Context): String {
        // Returns an empty string when the manifest lacks this key.
        return ManifestUtils.getManifestMetaData(context, "APS_SLOT_UUID_INTERSTITIAL") ?: ""
    }
}
