/*
 * Builds a screen that holds one banner view, and starts two ad loads in onCreate. The banner view
 * loads itself and reports through its own listener. The interstitial loader, once its ad arrives,
 * attaches a display listener and shows the ad over this activity at once. Every outcome goes to
 * the log under TAG, and ExampleRun reads that log to decide whether the example got through, so
 * the exact message texts matter to it.
 */
package droom.daro.example

import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import droom.daro.core.adunit.DaroBannerAdUnit
import droom.daro.core.adunit.DaroInterstitialAdUnit
import droom.daro.core.listener.DaroInterstitialAdListener
import droom.daro.core.listener.DaroInterstitialAdLoaderListener
import droom.daro.core.model.DaroAdDisplayFailError
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import droom.daro.core.model.DaroBannerSize
import droom.daro.core.model.DaroInterstitialAd
import droom.daro.core.model.DaroViewAd
import droom.daro.loader.DaroInterstitialAdLoader
import droom.daro.view.DaroAdViewListener
import droom.daro.view.DaroBannerAdView

/** Shows a banner, and an interstitial as soon as it has loaded. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val banner = DaroBannerAdView(this, DaroBannerAdUnit("example-banner", "home_banner", DaroBannerSize.BANNER))
        setContentView(LinearLayout(this).apply { addView(banner) })
        // The listener is set before loadAd() below, so the result of that load reaches these
        // callbacks.
        banner.setListener(object : DaroAdViewListener {
            // ExampleRun waits for the prefix "banner shown" and at its end expects the full text
            // with the network name.
            override fun onAdLoadSuccess(ad: DaroViewAd, adInfo: DaroAdInfo) = log("banner shown (${adInfo.networkName})")
            override fun onAdLoadFail(err: DaroAdLoadError) = log("banner failed: ${err.message}")
        })
        banner.loadAd()

        DaroInterstitialAdLoader(this, DaroInterstitialAdUnit("example-interstitial", "home_interstitial")).apply {
            setListener(object : DaroInterstitialAdLoaderListener {
                // Showing from the success callback puts the interstitial up as soon as it is
                // ready, and the display listener is attached before show so onShown is not
                // missed.
                override fun onAdLoadSuccess(ad: DaroInterstitialAd, adInfo: DaroAdInfo) {
                    ad.setListener(object : DaroInterstitialAdListener {
                        override fun onShown(adInfo: DaroAdInfo) = log("interstitial shown")
                        override fun onFailedToShow(adInfo: DaroAdInfo, error: DaroAdDisplayFailError) =
                            log("interstitial failed to show: ${error.message}")
                        override fun onDismiss(adInfo: DaroAdInfo) = log("interstitial dismissed")
                    })
                    // The qualified this is needed because a plain this here would be the listener
                    // object, not the activity.
                    ad.show(this@ExampleActivity)
                }
                override fun onAdLoadFail(err: DaroAdLoadError) = log("interstitial failed: ${err.message}")
            })
            load()
        }
    }

    private fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        /**
         * ExampleRun filters the log by this tag, so every line it checks must be logged under it.
         */
        const val TAG = "DaroExample"
    }
}
