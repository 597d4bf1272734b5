/*
 * Holds the key and placement of an app-open ad, whose format getter always returns APP_OPEN.
 */
package droom.daro.core.adunit

data class DaroAppOpenAdUnit(
    override val key: String,
    override val placement: String,
) : DaroDefaultAdUnit {

    override val format: DaroAdUnit.Format
        get() = DaroAdUnit.Format.APP_OPEN
}
