/*
 * Tests the full-screen formats (interstitial, rewarded and app open) from load through show and
 * dismiss. One Recorder implements all three listener interfaces and appends each callback's name
 * to callbacks, so the order an app sees can be asserted as a list. clickAndClose plays the user:
 * it waits for the ad's dialog, clicks its content and dismisses it. Further tests cover paid
 * events net of the backend's fee rate and the APS slot ids read from the manifest.
 */
package droom.daro

import droom.daro.core.adinfo.DaroAdInfoManager
import droom.daro.core.adunit.DaroAppOpenAdUnit
import droom.daro.core.adunit.DaroBannerAdUnit
import droom.daro.core.adunit.DaroInterstitialAdUnit
import droom.daro.core.adunit.DaroRewardedAdUnit
import droom.daro.core.listener.DaroAppOpenAdListener
import droom.daro.core.listener.DaroAppOpenAdLoaderListener
import droom.daro.core.listener.DaroInterstitialAdListener
import droom.daro.core.listener.DaroInterstitialAdLoaderListener
import droom.daro.core.listener.DaroRewardedAdListener
import droom.daro.core.listener.DaroRewardedAdLoaderListener
import droom.daro.core.model.DaroAdDisplayFailError
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAppOpenAd
import droom.daro.core.model.DaroBannerSize
import droom.daro.core.model.DaroInterstitialAd
import droom.daro.core.model.DaroRewardedAd
import droom.daro.loader.DaroAppOpenAdLoader
import droom.daro.loader.DaroInterstitialAdLoader
import droom.daro.loader.DaroRewardedAdLoader
import droom.daro.stub.StubAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FullscreenAdTest : SdkTest() {
    /** The callbacks an app's ad listener gets, in order. */
    private val callbacks = mutableListOf<String>()

    /**
     * Declared inner so its callbacks land in this test instance's list.
     */
    private inner class Recorder : DaroInterstitialAdListener, DaroAppOpenAdListener, DaroRewardedAdListener {
        override fun onShown(adInfo: DaroAdInfo) { callbacks += "shown" }
        override fun onFailedToShow(adInfo: DaroAdInfo, error: DaroAdDisplayFailError) { callbacks += "failedToShow" }
        override fun onDismiss(adInfo: DaroAdInfo) { callbacks += "dismiss" }
        override fun onAdImpression(adInfo: DaroAdInfo) { callbacks += "impression" }
        override fun onAdClicked(adInfo: DaroAdInfo) { callbacks += "click" }
        override fun onEarnedReward(adInfo: DaroAdInfo, rewardItem: DaroRewardedAd.DaroRewardedItem) {
            callbacks += "reward:${rewardItem.amount} ${rewardItem.type}"
        }
    }

    /**
     * Only success is listened for, so a failed load shows up as the waitFor below never being
     * satisfied.
     */
    private fun loadInterstitial(activity: TestActivity): DaroInterstitialAd {
        var loaded: DaroInterstitialAd? = null
        DaroInterstitialAdLoader(activity, DaroInterstitialAdUnit("interstitial-key", "main")).apply {
            setListener(object : DaroInterstitialAdLoaderListener {
                override fun onAdLoadSuccess(ad: DaroInterstitialAd, adInfo: DaroAdInfo) { loaded = ad }
            })
            load()
        }
        waitFor("interstitial") { loaded != null }
        return loaded!!
    }

    private fun clickAndClose(fullscreen: StubAdapter.Fullscreen) {
        waitFor("dialog") { fullscreen.dialog?.isShowing == true }
        // Clicks the first child of the dialog's content, the ad's own view, then closes the
        // dialog as a user would.
        fullscreen.dialog!!.findViewById<android.view.View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0).performClick() }
        fullscreen.dialog!!.dismiss()
        // Returns only once dismiss is the last callback, so the recorded list is complete before
        // the assertions.
        waitFor("dismiss") { callbacks.lastOrNull() == "dismiss" }
    }

    @Test
    fun anInterstitialLoadsShowsAndReportsItsCallbacksAndEvents() {
        assertTrue(initSdk())
        val activity = startActivity()
        val loaded = loadInterstitial(activity)
        loaded.setListener(Recorder())
        loaded.show(activity)
        clickAndClose((loaded as StubAdapter.StubInterstitialAd).fullscreen)

        // shown comes before impression, and click before dismiss.
        assertEquals(listOf("shown", "impression", "click", "dismiss"), callbacks)
        assertEquals(listOf("med-interstitial"), adapter.loads)
        // One shown and clicked ad must send all four event types to the backend; only the set of
        // types is compared.
        val expected = setOf("ad_request", "ad_response", "ad_impression", "ad_click")
        val sent = { backend.batches.flatMap { b -> b.events.map { it["eventType"].asString } }.toSet() }
        waitFor("events") { sent().size == expected.size }
        assertEquals(expected, sent())
    }

    @Test
    fun aRewardedAdEarnsItsRewardAndTakesCustomData() {
        assertTrue(initSdk())
        val activity = startActivity()
        var loaded: DaroRewardedAd? = null
        DaroRewardedAdLoader(activity, DaroRewardedAdUnit("rewarded-key", "main")).apply {
            setListener(object : DaroRewardedAdLoaderListener {
                override fun onAdLoadSuccess(ad: DaroRewardedAd, adInfo: DaroAdInfo) { loaded = ad }
            })
            load()
        }
        waitFor("rewarded") { loaded != null }
        // The custom data is set before show and must reach the adapter's ad unchanged.
        loaded!!.setCustomData("user-7")
        loaded!!.setListener(Recorder())
        loaded!!.show(activity)
        clickAndClose((loaded as StubAdapter.StubRewardedAd).fullscreen)

        // For a rewarded ad the reward callback comes right after shown and before the impression.
        assertEquals(listOf("shown", "reward:1 coin", "impression", "click", "dismiss"), callbacks)
        assertEquals("user-7", (loaded as StubAdapter.StubRewardedAd).receivedCustomData)
    }

    @Test
    fun anAppOpenAdLoadsAndShows() {
        assertTrue(initSdk())
        val activity = startActivity()
        var loaded: DaroAppOpenAd? = null
        DaroAppOpenAdLoader(activity, DaroAppOpenAdUnit("appopen-key", "launch")).apply {
            setListener(object : DaroAppOpenAdLoaderListener {
                override fun onAdLoadSuccess(ad: DaroAppOpenAd, adInfo: DaroAdInfo) { loaded = ad }
            })
            load()
        }
        waitFor("app open") { loaded != null }
        loaded!!.setListener(Recorder())
        loaded!!.show(activity)
        clickAndClose((loaded as StubAdapter.StubAppOpenAd).fullscreen)
        assertEquals(listOf("shown", "impression", "click", "dismiss"), callbacks)
    }

    @Test
    fun thePaidEventReportsMicrosLessTheBackendsFeeRateRounded() {
        // The fee rate is set on the backend before init, and init must bring it into
        // DaroAdInfoManager.
        backend.feeRate = 0.1f
        assertTrue(initSdk())
        assertEquals(0.1f, DaroAdInfoManager.feeRate)
        val activity = startActivity()
        val loaded = loadInterstitial(activity)
        val paid = mutableListOf<Triple<Int, String, Int>>()
        loaded.setPaidEventListener { micros, currency, precision -> paid += Triple(micros, currency, precision) }
        loaded.show(activity)
        waitFor("paid event") { paid.isNotEmpty() }
        // 1005 micros less 10 % is 904.5, rounded to 905
        assertEquals(listOf(Triple(905, "USD", 1)), paid)
    }

    @Test
    fun apsSlotUuidsComeFromTheManifestAndAreEmptyWhenAbsent() {
        // Banner and MREC units read different manifest entries even though the unit key is the
        // same.
        assertEquals("aps-banner", DaroBannerAdUnit("b", "p", DaroBannerSize.BANNER).getApsSlotUUID(app))
        assertEquals("aps-mrec", DaroBannerAdUnit("b", "p", DaroBannerSize.MREC).getApsSlotUUID(app))
        assertEquals("aps-interstitial", DaroInterstitialAdUnit("i", "p").getApsSlotUUID(app))
        assertEquals("", DaroRewardedAdUnit("r", "p").getApsSlotUUID(app))
    }
}
