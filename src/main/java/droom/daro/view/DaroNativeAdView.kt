/*
 * Native ad view that needs a DaroNativeAdBinder before it can load or render. Both the loader
 * built in buildAdLoader and the conversion in toDaroViewAd go through checkNotNull on the binder,
 * so setAdBinder must be called first. Preloading works as in the banner view: a list of
 * preloaders is shared by all native views, matched by key and placement only, and each entry is
 * removed once it is taken.
 */
package droom.daro.view

import android.annotation.SuppressLint
import android.content.Context
import droom.daro.core.adunit.DaroNativeAdUnit
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroNativeAd
import droom.daro.core.model.DaroNativeAdBinder
import droom.daro.core.model.DaroViewAd
import droom.daro.loader.DaroAdLoader
import droom.daro.loader.DaroNativeAdViewLoader

@SuppressLint("ViewConstructor")
class DaroNativeAdView(
    context: Context,
    adUnit: DaroNativeAdUnit
) : DaroAdView<DaroNativeAdUnit, DaroNativeAd>(context, adUnit) {

    /**
     * Stays null until setAdBinder is called; every use checks it rather than the constructor
     * requiring it.
     */
    private var adBinder: DaroNativeAdBinder? = null

    fun setAdBinder(adBinder: DaroNativeAdBinder) {
        this.adBinder = adBinder
    }

    override fun buildAdLoader(
        context: Context,
        adUnit: DaroNativeAdUnit
    ): DaroAdLoader<DaroNativeAdUnit, DaroViewAd, DaroAdLoadListener<in DaroViewAd>> =
        DaroNativeAdViewLoader(context, adUnit, checkNotNull(adBinder, { "calll setAdBinder() first to render ad" }), true)

    /**
     * Size is not part of the match here, so any preloader with the same key and placement is
     * taken.
     */
    override fun getPreloaderIfExist(adUnit: DaroNativeAdUnit): DaroViewAdPreLoader<*, DaroNativeAd>? =
        preLoaders.firstOrNull { item ->
            item.adUnit.key == adUnit.key && item.adUnit.placement == adUnit.placement
        }?.also { loader ->
            preLoaders.remove(loader)
        }

    /**
     * Builds the view ad from this view's context and binder; throws if no binder was set.
     */
    override fun DaroNativeAd.toDaroViewAd(): DaroViewAd = this.buildViewAdWithBinder(context, checkNotNull(adBinder, { "calll setAdBinder() first to render ad" }))

    companion object {
        private val preLoaders = mutableListOf<DaroNativeViewAdPreLoader>()

        fun requestPreload(context: Context, adUnit: DaroNativeAdUnit) {
            preLoaders += DaroNativeViewAdPreLoader(context, adUnit)
        }
    }
}
