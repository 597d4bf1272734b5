/*
 * Describes a light-popup ad unit that implements DaroAdUnit directly, outside the
 * DaroDefaultAdUnit hierarchy.
 */
package droom.daro.core.adunit

import droom.daro.core.model.DaroLightPopupAdOptions

data class DaroLightPopupAdUnit(
    override val key: String,
    override val placement: String,
    val options: DaroLightPopupAdOptions = DaroLightPopupAdOptions()
): DaroAdUnit {
    override val format: DaroAdUnit.Format = DaroAdUnit.Format.LIGHT_POPUP
}
