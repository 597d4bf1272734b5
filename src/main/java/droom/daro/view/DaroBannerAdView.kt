/*
 * Banner ad view that gives the base DaroAdView a banner loader and can hand out ads fetched ahead
 * of time. requestPreload starts a DaroBannerViewAdPreLoader and keeps it in a list shared by
 * every banner view. getPreloaderIfExist takes the first preloader whose key, banner size and
 * placement all match, then removes it, so each preloader is handed out at most once.
 */
package droom.daro.view

import android.annotation.SuppressLint
import android.content.Context
import droom.daro.core.adunit.DaroBannerAdUnit
import droom.daro.core.listener.DaroAdLoadListener
import droom.daro.core.model.DaroViewAd
import droom.daro.loader.DaroAdLoader
import droom.daro.loader.DaroBannerAdLoader

@SuppressLint("ViewConstructor")
class DaroBannerAdView(context: Context, adUnit: DaroBannerAdUnit) :
    DaroAdView<DaroBannerAdUnit, DaroViewAd>(context, adUnit) {

    override fun buildAdLoader(
        context: Context,
        adUnit: DaroBannerAdUnit
    ): DaroAdLoader<DaroBannerAdUnit, DaroViewAd, DaroAdLoadListener<in DaroViewAd>> =
        DaroBannerAdLoader(context, adUnit)

    /**
     * Because the match is removed, a second view with the same unit finds nothing unless
     * requestPreload is called again.
     */
    override fun getPreloaderIfExist(adUnit: DaroBannerAdUnit): DaroViewAdPreLoader<*, DaroViewAd>? =
        preLoaders.firstOrNull { item ->
            item.adUnit.key == adUnit.key && item.adUnit.bannerSize == adUnit.bannerSize && item.adUnit.placement == adUnit.placement
        }?.also { loader ->
            preLoaders.remove(loader)
        }

    /**
     * Banner loads already yield a DaroViewAd, so no conversion is needed.
     */
    override fun DaroViewAd.toDaroViewAd(): DaroViewAd = this

    companion object {
        private val preLoaders = mutableListOf<DaroBannerViewAdPreLoader>()

        fun requestPreload(
            context: Context,
            adUnit: DaroBannerAdUnit
        ) {
            // Building the preloader starts its load at once, since its init calls load().
            preLoaders += DaroBannerViewAdPreLoader(context, adUnit)
        }
    }
}
