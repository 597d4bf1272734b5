/*
 * Tests the view-based ad path: banner and native views placed in a layout, loaded, refreshed,
 * tied to their host's lifecycle, and fed from preloads. Every test initializes the SDK first.
 * Results are counted through one shared listener that collects loaded ads and load failures, and
 * the adapter's recorded loads tell fresh loads apart from reuse. Timing runs on the main looper:
 * waitFor polls, while advance moves the looper's clock so refresh timers and retries fire without
 * real waiting.
 */
package droom.daro

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import android.widget.LinearLayout
import android.widget.TextView
import droom.daro.core.adunit.DaroAdUnit
import droom.daro.core.adunit.DaroBannerAdUnit
import droom.daro.core.adunit.DaroNativeAdUnit
import droom.daro.core.model.DaroAdInfo
import droom.daro.core.model.DaroAdLoadError
import droom.daro.core.model.DaroBannerSize
import droom.daro.core.model.DaroNativeAdBinder
import droom.daro.core.model.DaroViewAd
import droom.daro.core.model.nativetemplate.DaroNativeAdTemplate
import droom.daro.stub.StubAdapter
import droom.daro.view.DaroAdView
import droom.daro.view.DaroAdViewListener
import droom.daro.view.DaroBannerAdView
import droom.daro.view.DaroBannerViewAdPreLoader
import droom.daro.view.DaroNativeAdView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AdViewTest : SdkTest() {
    /**
     * Holds every ad delivered to the listener, in order; tests index into it to tell the old ad
     * from the new one.
     */
    private val loadedAds = mutableListOf<DaroViewAd>()
    private val failures = mutableListOf<DaroAdLoadError>()
    private val listener = object : DaroAdViewListener {
        override fun onAdLoadSuccess(ad: DaroViewAd, adInfo: DaroAdInfo) { loadedAds += ad }
        override fun onAdLoadFail(err: DaroAdLoadError) { failures += err }
    }

    /**
     * The placement is always "home"; only the key and size vary, and the size decides the unit's
     * format, BANNER or MREC.
     */
    private fun banner(key: String, size: DaroBannerSize = DaroBannerSize.BANNER) = DaroBannerAdUnit(key, "home", size)

    /** The view placed in an activity's layout, as an app places it. */
    private fun <V : DaroAdView<*, *>> place(view: V, activity: TestActivity = startActivity()): V = view.also {
        // The view goes into the activity's layout and gets the shared listener before any test
        // calls loadAd().
        activity.setContentView(it)
        it.setListener(listener)
    }

    /**
     * The first child's text identifies which ad is on screen; for these units it equals the
     * mediation unit id, for example "med-banner".
     */
    private fun shownText(view: DaroAdView<*, *>) = (view.getChildAt(0) as TextView).text.toString()
    /**
     * Runs the main-looper tasks due within ms of simulated time, so timers fire without real
     * waiting.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aBannerViewPutsItsAdInTheFrameAndASecondLoadReplacesAndDestroysTheOldAd() {
        assertTrue(initSdk())
        val view = place(DaroBannerAdView(app, banner("banner-key")))
        view.loadAd()
        waitFor("banner") { loadedAds.size == 1 }
        assertEquals("med-banner", shownText(view))
        // banner-key refreshes every 30 seconds, unlike refresh-key's one second in the refresh
        // test.
        assertEquals(30, view.refreshSeconds)
        assertEquals(DaroAdUnit.Format.BANNER, banner("banner-key").format)
        assertEquals(DaroAdUnit.Format.MREC, banner("mrec-key", DaroBannerSize.MREC).format)

        // A second load must leave exactly one child and destroy the first ad, so reloads neither
        // stack views nor keep old ads alive.
        view.loadAd()
        waitFor("second banner") { loadedAds.size == 2 }
        assertEquals(1, view.childCount)
        assertNotSame(loadedAds[0].view, view.getChildAt(0))
        assertTrue((loadedAds[0] as StubAdapter.StubViewAd).destroyed)
    }

    @Test
    fun theHostsPauseResumeAndDestroyReachTheView() {
        assertTrue(initSdk())
        val host = startActivityController()
        val view = place(DaroBannerAdView(app, banner("mrec-key", DaroBannerSize.MREC)), host.get())
        view.loadAd()
        waitFor("banner") { loadedAds.size == 1 }
        val ad = loadedAds.single() as StubAdapter.StubViewAd

        // Activity pause, resume and destroy reach the ad through the view, with no direct calls
        // from the test.
        host.pause()
        assertTrue(ad.paused)
        host.resume()
        assertFalse(ad.paused)
        host.pause().stop().destroy()
        assertTrue(ad.destroyed)
    }

    class HostFragment : Fragment() {
        var content: View? = null
        /**
         * The ad view sits inside the fragment's own container, so removing the fragment removes
         * the view while the activity lives on.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
            FrameLayout(inflater.context).apply { addView(content) }
    }

    @Test
    fun inAFragmentTheFragmentsDestroyReachesTheView() {
        assertTrue(initSdk())
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val view = DaroBannerAdView(app, banner("mrec-key", DaroBannerSize.MREC)).apply { setListener(listener) }
        val fragment = HostFragment().apply { content = view }
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        view.loadAd()
        waitFor("banner") { loadedAds.size == 1 }

        // Removing the fragment alone must destroy the ad; the activity is destroyed only
        // afterwards.
        host.get().supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        assertTrue((loadedAds.single() as StubAdapter.StubViewAd).destroyed)
        host.pause().stop().destroy()
    }

    @Test
    fun afterAnImpressionARefreshLoadsANewAdPauseCancelsItResumeReloadsAndZeroOrLessDisablesIt() {
        assertTrue(initSdk())
        val host = startActivityController()
        val view = place(DaroBannerAdView(app, banner("refresh-key")), host.get())
        view.loadAd()
        // refresh-key has a one-second interval, so after the first ad's impression a second load
        // follows without another call.
        waitFor("refresh after one second") { loadedAds.size == 2 }
        assertEquals(1, view.refreshSeconds)

        // During 1.5 seconds of pause no load happens, so the pause has cancelled the pending
        // refresh.
        host.pause()
        settle(1_500)
        assertEquals(2, loadedAds.size)
        host.resume()
        // Resume brings a reload.
        waitFor("reload on resume") { loadedAds.size == 3 }

        val still = place(DaroBannerAdView(app, banner("mrec-key", DaroBannerSize.MREC)))
        still.loadAd()
        waitFor("mrec") { loadedAds.size >= 4 }
        // The MREC unit's loads are counted right after its first load and again 1.5 seconds
        // later; both counts being 1 shows it did not refresh in that time.
        val loads = adapter.loads.count { it == "med-mrec" }
        host.pause()
        settle(1_500)
        assertEquals(1, loads)
        assertEquals(loads, adapter.loads.count { it == "med-mrec" })

        val negative = place(DaroBannerAdView(app, banner("banner-key")))
        // A negative interval turns refresh off: 1.5 seconds later banner-key has still loaded
        // only once.
        negative.refreshSeconds = -1
        negative.loadAd()
        waitFor("banner with a negative interval") { "med-banner" in adapter.loads }
        settle(1_500)
        assertEquals(1, adapter.loads.count { it == "med-banner" })
    }

    @Test
    fun withoutAnImpressionTheViewReloadsOnlyWhenTheAdapterAsksForIt() {
        assertTrue(initSdk())
        // With impressions unreported, the view does not refresh on its timer, so 1.5 seconds on
        // the adapter still has one load.
        adapter.reportImpressions = false
        val view = place(DaroBannerAdView(app, banner("mrec-key", DaroBannerSize.MREC)))
        view.loadAd()
        waitFor("banner") { loadedAds.size == 1 }
        advance(1_500)
        assertEquals(1, adapter.loads.size)

        // Once the adapter asks for a refresh after a failed impression check, the second ad is
        // followed about a second later by a third, with no further loadAd call.
        adapter.shouldRefreshWhenImpressionFailed = true
        view.loadAd()
        waitFor("second banner") { loadedAds.size == 2 }
        advance(1_000)
        waitFor("reload after the failed check") { loadedAds.size == 3 }
    }

    @Test
    fun aNativeViewShowsItsAdThroughATemplateOrTheAppsOwnLayoutAndNeedsABinder() {
        assertTrue(initSdk())
        val unit = DaroNativeAdUnit("native-key", "feed")
        val templated = place(DaroNativeAdView(app, unit))
        templated.setAdBinder(DaroNativeAdBinder.fromTemplate(app, DaroNativeAdTemplate.Line(0, -1, 0, -1)))
        templated.loadAd()
        waitFor("templated native") { loadedAds.size == 1 }
        assertEquals("Title of med-native", templated.findViewById<TextView>(R.id.viewTitle).text.toString())

        // The app's own layout is bound by view ids: the binder fills the title and body views,
        // and the layout itself becomes the view's child.
        val title = TextView(app).apply { id = 101 }
        val body = TextView(app).apply { id = 102 }
        val layout = LinearLayout(app).apply { addView(title); addView(body) }
        val own = place(DaroNativeAdView(app, unit))
        own.setAdBinder(DaroNativeAdBinder.Builder(layout).setTitleViewId(101).setBodyTextViewId(102).build())
        own.loadAd()
        waitFor("own native") { loadedAds.size == 2 }
        assertEquals(layout, own.getChildAt(0))
        assertEquals("Title of med-native", title.text.toString())
        assertEquals("Body of med-native", body.text.toString())

        // Loading a native view with no binder throws at once rather than reporting through
        // onAdLoadFail.
        val error = assertThrows(IllegalStateException::class.java) { DaroNativeAdView(app, unit).loadAd() }
        assertTrue(error.message!!.contains("setAdBinder() first"))
    }

    @Test
    fun aViewTakesItsPreloadOnceAlsoWhileItIsLoading() {
        assertTrue(initSdk())
        // first.loadAd() follows the preload request at once, so the preload may still be loading;
        // it is taken all the same, and the adapter records a single load.
        DaroBannerAdView.requestPreload(app, banner("banner-key"))
        val first = place(DaroBannerAdView(app, banner("banner-key")))
        first.loadAd()
        waitFor("preloaded banner") { loadedAds.size == 1 }
        assertEquals(listOf("med-banner"), adapter.loads)
        assertEquals("med-banner", shownText(first))

        // Here the native preload has finished (two adapter loads) before the view asks, and the
        // view shows it with no third load.
        DaroNativeAdView.requestPreload(app, DaroNativeAdUnit("native-key", "feed"))
        waitFor("native preload") { adapter.loads.size == 2 }
        val native = place(DaroNativeAdView(app, DaroNativeAdUnit("native-key", "feed")))
        native.setAdBinder(DaroNativeAdBinder.fromTemplate(app, DaroNativeAdTemplate.LineCenter(0, -1, 0, -1)))
        native.loadAd()
        waitFor("preloaded native") { loadedAds.size == 2 }
        assertEquals(2, adapter.loads.size)

        // A preload is used only once, so a third view for banner-key makes a fresh load.
        place(DaroBannerAdView(app, banner("banner-key"))).loadAd()
        waitFor("fresh banner") { loadedAds.size == 3 }
        assertEquals(3, adapter.loads.size)
    }

    @Test
    fun aFailedOrOldPreloadIsPassedOverForAFreshLoad() {
        assertTrue(initSdk())
        // nofill-key never fills: over 30 seconds of simulated time the preload makes 11 attempts,
        // and a view for the same key then passes the failed preload over and makes exactly one
        // fresh load.
        DaroBannerAdView.requestPreload(app, banner("nofill-key"))
        advance(30_000)
        val preloadAttempts = adapter.loads.size
        assertEquals(11, preloadAttempts)
        place(DaroBannerAdView(app, banner("nofill-key"))).loadAd()
        waitFor("fresh load") { adapter.loads.size == preloadAttempts + 1 }

        val preload = DaroBannerViewAdPreLoader(app, banner("banner-key"))
        waitFor("preload") { adapter.loads.contains("med-banner") }
        val now = System.currentTimeMillis()
        // A filled preload is valid now and no longer valid 31 minutes later.
        assertTrue(preload.isValid(now))
        assertFalse(preload.isValid(now + 31 * 60 * 1000L))
    }
}
